/*
 * Builds grid cards entirely in code and binds OrangeAnime items to them. Each card holds a poster
 * frame with a fixed height ratio, a badge laid over its corner and a title strip of fixed height,
 * with the cover loaded by Glide. setSkeleton switches the adapter to eight placeholder rows that
 * pulse through each holder's own alpha animator, and back to the real list. Real rows fade and
 * slide in with a delay that grows with position. Clicks are debounced across the whole adapter,
 * then passed to Click.open with the item at the holder's current position. The list is kept by
 * reference, so changes to it show only after the caller notifies the adapter.
 */
package com.seltanor.activity.orange;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.card.MaterialCardView;

import java.util.List;

public class OrangeAdapter extends RecyclerView.Adapter<OrangeAdapter.Holder> {

    /**
     * Receives the tapped item; the adapter calls it only from a real row, never from a skeleton
     * placeholder.
     */
    public interface Click { void open(OrangeAnime anime); }
    private final List<OrangeAnime> items;
    private final Click click;
    /**
     * While true, getItemCount ignores items and every bind draws a placeholder instead of real
     * data.
     */
    private boolean skeleton;

    public OrangeAdapter(List<OrangeAnime> items, Click click) {
        this.items = items;
        this.click = click;
    }

    /**
     * A full data-set change is needed because the row count itself jumps between 8 and
     * items.size().
     */
    public void setSkeleton(boolean skeleton) {
        this.skeleton = skeleton;
        notifyDataSetChanged();
    }

    @Override public int getItemCount() { return skeleton ? 8 : items.size(); }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context ctx = parent.getContext();
        MaterialCardView root = new MaterialCardView(ctx);
        // Bottom margin 7dp is larger than top 5dp, so vertically stacked cards are separated by
        // 12dp while the top and bottom edges stay tighter.
        RecyclerView.LayoutParams lp =
                new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(ctx, 4), dp(ctx, 5), dp(ctx, 4), dp(ctx, 7));
        root.setLayoutParams(lp);
        root.setRadius(dp(ctx, 8));
        root.setCardElevation(dp(ctx, 1));

        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);

        // Poster height comes from AspectPoster's width ratio, so the WRAP_CONTENT height
        // requested here is overridden during measure.
        FrameLayout poster = new AspectPoster(ctx);
        poster.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Keep every row aligned by making the poster area a fixed cover ratio.
        ImageView image = new ImageView(ctx);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        FrameLayout.LayoutParams imageLp =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        poster.addView(image, imageLp);

        // Remark badge overlaid on the bottom-end corner of the poster.
        TextView remark = text(ctx, 11, Color.WHITE);
        remark.setGravity(Gravity.CENTER);
        remark.setBackgroundColor(0xD9272B38);
        remark.setPadding(dp(ctx, 7), dp(ctx, 3), dp(ctx, 7), dp(ctx, 3));
        FrameLayout.LayoutParams remarkLp =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        remarkLp.setMargins(0, 0, dp(ctx, 7), dp(ctx, 7));
        poster.addView(remark, remarkLp);

        // Reserve two fixed title lines so no poster shifts upward.
        TextView title = text(ctx, 13, 0);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(dp(ctx, 7), dp(ctx, 7), dp(ctx, 7), dp(ctx, 8));
        col.addView(poster);
        // Fixed 52dp height keeps cards with one-line and two-line titles the same size, so grid
        // rows line up.
        col.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 52)));
        root.addView(col);
        return new Holder(root, image, remark, title);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int pos) {
        // A recycled holder may still be pulsing from skeleton mode or carry the listener of
        // another item, so both are cleared before any rebind.
        h.anim.cancel();
        h.itemView.setOnClickListener(null);
        // Skeleton rows get blank-space text so the badge and title keep a visible size against
        // the placeholder color, then start the holder's endless pulse.
        if (skeleton) {
            h.image.setImageDrawable(new ColorDrawable(0xFFE2E3E7));
            h.remark.setText("        ");
            h.title.setText("                         ");
            h.title.setBackgroundColor(0xFFE2E3E7);
            h.anim.start();
            return;
        }
        // Resets state a skeleton bind left behind: the title background and the alpha the
        // cancelled pulse stopped at.
        h.itemView.setAlpha(1f);
        h.title.setBackgroundColor(Color.TRANSPARENT);
        // Guards against a position past the list, which can happen if items shrank without a
        // matching notify.
        if (pos < 0 || pos >= items.size()) return;
        OrangeAnime item = items.get(pos);
        h.title.setText(item.title);
        h.remark.setText(item.remark);
        Glide.with(h.image)
                .load(item.cover)
                // Keep remote poster bytes on disk so scanning/scrolling does
                // not hit the network again for the same cover URL.
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(new ColorDrawable(0xFFE2E3E7))
                .error(new ColorDrawable(0xFFD9D9DF))
                .centerCrop()
                .into(h.image);
        // lastClickAt is shared by all rows, so a second tap anywhere within 650ms of the last
        // accepted one is dropped. The position is read at click time, not captured at bind, so
        // moves and removals since binding still open the right item.
        h.itemView.setOnClickListener(v -> {
            long now = SystemClock.elapsedRealtime();
            if (now - lastClickAt < 650) return;
            lastClickAt = now;
            int position = h.getBindingAdapterPosition();
            if (position != RecyclerView.NO_POSITION && position < items.size()) click.open(items.get(position));
        });
        // Entry animation starts 10dp lower and transparent. Delay is pos*18ms capped at 180:
        // position 3 waits 54ms, and position 10 or any later one waits 180ms.
        h.itemView.setTranslationY(dp(h.itemView.getContext(), 10));
        h.itemView.setAlpha(0f);
        h.itemView.animate().alpha(1f).translationY(0f)
                .setDuration(220).setStartDelay(Math.min(180, pos * 18L)).start();
    }
    /**
     * Time of the last accepted click on elapsedRealtime, which is unaffected by wall-clock
     * changes.
     */
    private long lastClickAt;

    /**
     * Keeps direct references to the views built in onCreateViewHolder, so binding needs no
     * lookups.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image; final TextView remark, title; final ObjectAnimator anim;
        Holder(View root, ImageView image, TextView remark, TextView title){
            super(root); this.image=image; this.remark=remark; this.title=title;
            // Pulses the whole card between 0.45 and 1 alpha, reversing every 700ms with no end;
            // only onBindViewHolder cancels it.
            anim = ObjectAnimator.ofFloat(root, "alpha", .45f, 1f);
            anim.setDuration(700); anim.setRepeatMode(ValueAnimator.REVERSE);
            anim.setRepeatCount(ValueAnimator.INFINITE);
        }
    }

    /** Gives RecyclerView a deterministic height before Glide has decoded. */
    private static final class AspectPoster extends FrameLayout {
        AspectPoster(Context context) { super(context); }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Height is width times 1.48, at least 1px: a 300px-wide poster measures 444px tall.
            int height = Math.max(1, Math.round(width * 1.48f));
            super.onMeasure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }
    /**
     * A color of 0 means keep the TextView's default color, so a fully transparent color can't be
     * requested through this helper.
     */
    static TextView text(Context c, int sp, int color){ TextView t=new TextView(c); t.setTextSize(sp); if(color!=0)t.setTextColor(color); return t; }
    /**
     * Converts dp to pixels rounded to nearest: at density 2.75, 5dp is 13.75+0.5, truncated to
     * 14.
     */
    static int dp(Context c, int v){ return (int)(v*c.getResources().getDisplayMetrics().density+.5f); }
}
