/*
 * Serializable data holder for one show: public text fields that start as empty strings, plus a
 * mutable list of its episodes.
 */
package com.seltanor.activity.orange;

import java.io.Serializable;
import java.util.ArrayList;

public class OrangeAnime implements Serializable {
    public String title = "", cover = "", url = "", remark = "";
    public String year = "", area = "", genres = "";
    public String director = "", actors = "", description = "";
    public final ArrayList<OrangeEpisode> episodes = new ArrayList<>();
}
