/*
 * Shows a full-screen language picker drawn entirely on one custom view, with a title band, one
 * slanted bar per name and an optional update banner. Key events reach onKey from the owning
 * activity, and touches reach the inner view's onTouchEvent. Both paths change mSelected and
 * finish in choose, which sets mDone so the callback runs at most once, 120 ms later. Bar
 * rectangles are stored during onDraw, so touch hit-testing uses the positions from the most
 * recent draw.
 */
package com.dalvavo.port;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Language picker. Touch a bar or use DOWN/UP + A to choose. Calls back once
 * with the index of the chosen language.
 */
final class LanguageScreen {

    interface Chosen { void onChosen(int index); }

    private final Activity mActivity;
    private final String[] mNames;
    private final Chosen mChosen;
    private final Screen mView;
    private int mSelected;
    private boolean mDone;
    private String mUpdateText;
    private String mUpdateUrl;

    LanguageScreen(Activity activity, String[] names, int defaultIndex, Chosen chosen) {
        mActivity = activity;
        mNames = names;
        mChosen = chosen;
        // Clamps the starting index into range; with 3 names, 7 becomes 2 and -1 becomes 0.
        mSelected = Math.max(0, Math.min(defaultIndex, names.length - 1));
        mView = new Screen();
        mView.setFocusable(true);
        mView.setFocusableInTouchMode(true);
        // The focus request is posted so that it runs once the view is attached and can take key
        // focus.
        mView.post(mView::requestFocus);
    }

    View view() {
        return mView;
    }

    /** Shows a tappable "new version available" banner. */
    void showUpdate(String latestVersion, String url) {
        // Once a language is chosen, the banner is no longer shown.
        if (mDone) return; /* already chosen */
        mUpdateText = "New version " + latestVersion + " available \u2014 tap here or press X to download";
        mUpdateUrl = url;
        mView.invalidate();
    }

    private void choose(int index) {
        if (mDone) return;
        mDone = true;
        mSelected = index;
        mView.invalidate();
        // The delay lets the chosen bar redraw as highlighted first. The captured index, not
        // mSelected, is reported, so later touch highlighting cannot change the result.
        mView.postDelayed(() -> mChosen.onChosen(index), 120L);
    }

    private void move(int delta) {
        // Adding the length before the modulo keeps the result non-negative; with 4 names, index 0
        // and delta -1 give (0 - 1 + 4) % 4 = 3, wrapping to the last bar.
        mSelected = (mSelected + delta + mNames.length) % mNames.length;
        mView.invalidate();
    }

    /**
     * Handled keys return true on both down and up so the whole press is consumed. Navigation acts
     * on key-down and confirmation acts on key-up; other keys return false for the caller to
     * handle.
     */
    boolean onKey(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (down) move(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (down) move(1);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_START:
                if (!down) choose(mSelected);
                return true;
            case KeyEvent.KEYCODE_BUTTON_X:
                // X does nothing until showUpdate has supplied a URL.
                if (!down && mUpdateUrl != null) UpdateCheck.open(mActivity, mUpdateUrl);
                return true;
            default:
                return false;
        }
    }

    private final class Screen extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();
        private final RectF mUpdateBar = new RectF();
        private final Typeface mTitleFace = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC);
        private final Typeface mBarFace = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        /**
         * Sized from the names at construction and filled by onDraw. Until the first draw, each
         * rectangle is empty, so touches match no bar.
         */
        private final RectF[] mBars = new RectF[mNames.length];

        Screen() {
            super(mActivity);
            for (int i = 0; i < mBars.length; i++) mBars[i] = new RectF();
            mStroke.setStyle(Paint.Style.STROKE);
            mStroke.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas c) {
            final float w = getWidth();
            final float h = getHeight();
            // u is a unit that keeps the layout inside a 16:9 box; 1920x1080 and 1920x1200 both
            // give u = 120.
            final float u = Math.min(w / 16f, h / 9f);

            mPaint.setShader(new LinearGradient(0, 0, 0, h,
                    0xFFEAF6FF, 0xFF6FB4EF, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, mPaint);
            mPaint.setShader(null);

            final float cell = u * 0.55f;
            for (int row = 0; row * cell < h; row++) {
                final float y = row * cell;
                // Rows near the top or bottom edge get fade near 1. At y = 0, fade is 1 and alpha
                // is 84; rows more than 28% of the height from both edges get fade 0 and alpha 20.
                final float fade = Math.max(0f, 1f - Math.min(y, h - y - cell) / (h * 0.28f));
                final int a = (int) (20 + fade * 64);
                // Starting the column at row & 1 and stepping by 2 offsets alternate rows, which
                // produces a checkerboard.
                for (int col = row & 1; col * cell < w; col += 2) {
                    final float x = col * cell;
                    // The computed alpha goes into the top byte above a fixed RGB value.
                    mPaint.setColor((a << 24) | 0x3A5FD0);
                    c.drawRect(x, y, x + cell, y + cell, mPaint);
                }
            }

            mPaint.setColor(0xCC1B3FA8);
            c.drawRect(0, u * 0.45f, w, u * 1.85f, mPaint);
            mPaint.setColor(0xFF8FD6FF);
            c.drawRect(0, u * 1.85f, w, u * 1.95f, mPaint);

            drawOutlined(c, "LANGUAGE", u * 0.7f, u * 1.55f, u * 1.05f, mTitleFace,
                    0xFFFFE03A, 0xFF10205A, false);

            final int n = mNames.length;
            // Each row takes 1.18 rowH including its gap, and 3.4u is reserved for the title and
            // margins. At h = 1080 and u = 120 with 4 names, 672 / 4.72 is about 142, which is
            // capped to 126.
            final float rowH = Math.min(u * 1.05f, (h - u * 3.4f) / (n * 1.18f));
            final float gap = rowH * 0.18f;
            final float barW = Math.min(w * 0.55f, u * 9f);
            final float left = (w - barW) / 2f;
            final float top0 = u * 2.55f;
            for (int i = 0; i < n; i++) {
                final float top = top0 + i * (rowH + gap);
                mBars[i].set(left, top, left + barW, top + rowH);
                drawBar(c, mBars[i], mNames[i], i == mSelected, rowH);
            }

            if (mUpdateText != null) {
                final float ubH = u * 0.75f;
                // The banner is inset 0.4u at the sides and 0.3u from the bottom; a corner radius
                // of half its height gives rounded ends.
                mUpdateBar.set(u * 0.4f, h - ubH - u * 0.3f, w - u * 0.4f, h - u * 0.3f);
                mPaint.setColor(0xE0FFE03A);
                c.drawRoundRect(mUpdateBar, ubH / 2f, ubH / 2f, mPaint);
                mStroke.setColor(0xFF10205A);
                mStroke.setStrokeWidth(u * 0.06f);
                c.drawRoundRect(mUpdateBar, ubH / 2f, ubH / 2f, mStroke);
                mPaint.setColor(0xFF10205A);
                mPaint.setTypeface(mBarFace);
                mPaint.setTextSize(ubH * 0.42f);
                mPaint.setTextAlign(Paint.Align.CENTER);
                c.drawText(mUpdateText, mUpdateBar.centerX(),
                        mUpdateBar.centerY() - (mPaint.descent() + mPaint.ascent()) / 2f, mPaint);
                // Alignment is restored because mPaint is shared with the other drawing code.
                mPaint.setTextAlign(Paint.Align.LEFT);
            }
        }

        private void drawBar(Canvas c, RectF r, String label, boolean sel, float h) {
            // skew moves the top edge right relative to the bottom edge, making each bar a
            // parallelogram.
            final float skew = h * 0.35f;

            mPath.reset();
            mPath.moveTo(r.left + skew, r.top);
            mPath.lineTo(r.right, r.top);
            mPath.lineTo(r.right - skew, r.bottom);
            mPath.lineTo(r.left, r.bottom);
            mPath.close();
            final int g0 = sel ? 0xFFD8F6FF : 0xFF3A63E0;
            final int g1 = sel ? 0xFF5CC8F5 : 0xFF1430A8;
            mPaint.setShader(new LinearGradient(0, r.top, 0, r.bottom, g0, g1, Shader.TileMode.CLAMP));
            c.drawPath(mPath, mPaint);
            mPaint.setShader(null);

            // The second shape is a darker strip 0.55h wide at the left end, with the same slant
            // as the bar.
            mPath.reset();
            mPath.moveTo(r.left + skew, r.top);
            mPath.lineTo(r.left + skew + h * 0.55f, r.top);
            mPath.lineTo(r.left + h * 0.55f, r.bottom);
            mPath.lineTo(r.left, r.bottom);
            mPath.close();
            mPaint.setColor(sel ? 0xFF2FA3E6 : 0xFF0C2280);
            c.drawPath(mPath, mPaint);

            // The bar outline is rebuilt here because mPath was reused for the strip.
            mPath.reset();
            mPath.moveTo(r.left + skew, r.top);
            mPath.lineTo(r.right, r.top);
            mPath.lineTo(r.right - skew, r.bottom);
            mPath.lineTo(r.left, r.bottom);
            mPath.close();
            mStroke.setStrokeWidth(h * (sel ? 0.09f : 0.06f));
            mStroke.setColor(sel ? 0xFFFFFFFF : 0xFF9FDCFF);
            c.drawPath(mPath, mStroke);

            // The label starts h in from the left edge, past the strip, with its baseline slightly
            // below the centre line.
            drawOutlined(c, label, r.left + h * 1.0f, r.centerY() + h * 0.17f, h * 0.48f, mBarFace,
                    sel ? 0xFFFFE03A : 0xFFFFFFFF, sel ? 0xFF10205A : 0xFF0A1650, false);
        }

        private void drawOutlined(Canvas c, String text, float x, float y,
                                  float size, Typeface face, int fill, int outline, boolean center) {
            mPaint.setTypeface(face);
            mPaint.setTextSize(size);
            mPaint.setTextAlign(center ? Paint.Align.CENTER : Paint.Align.LEFT);
            mStroke.setTypeface(face);
            mStroke.setTextSize(size);
            mStroke.setTextAlign(center ? Paint.Align.CENTER : Paint.Align.LEFT);
            mStroke.setStrokeWidth(size * 0.16f);
            mStroke.setColor(outline);
            // The stroke is drawn first and the fill over it, so only the outer half of the
            // outline stays visible.
            c.drawText(text, x, y, mStroke);
            mPaint.setColor(fill);
            c.drawText(text, x, y, mPaint);
            mPaint.setTextAlign(Paint.Align.LEFT);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            final float x = e.getX();
            final float y = e.getY();
            final int action = e.getActionMasked();
            // Pressing or dragging only highlights the bar under the finger; the choice is made
            // when the finger lifts.
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                for (int i = 0; i < mBars.length; i++) {
                    if (mBars[i].contains(x, y) && mSelected != i) {
                        mSelected = i;
                        invalidate();
                    }
                }
            } else if (action == MotionEvent.ACTION_UP) {
                // The banner is tested first and returns early, so a lift over it opens the link
                // even if a bar lies underneath.
                if (mUpdateText != null && mUpdateBar.contains(x, y)) {
                    UpdateCheck.open(mActivity, mUpdateUrl);
                    return true;
                }
                for (int i = 0; i < mBars.length; i++) {
                    // A lift outside every bar selects nothing, and choose ignores any call after
                    // the first.
                    if (mBars[i].contains(x, y)) choose(i);
                }
            }
            // Returning true for every action keeps this view receiving the later MOVE and UP
            // events of the gesture.
            return true;
        }
    }
}
