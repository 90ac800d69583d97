/*
 * Holds an episode's display name and page URL; the page URL is what idFor hashes into the
 * download id.
 */
package com.seltanor.activity.orange;

import java.io.Serializable;

public class OrangeEpisode implements Serializable {
    public final String name;
    public final String pageUrl;

    public OrangeEpisode(String name, String pageUrl) {
        this.name = name;
        this.pageUrl = pageUrl;
    }
}
