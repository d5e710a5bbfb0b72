/*
 * Draws an on-screen control overlay and turns touches into input for Native: a button bit mask,
 * whether the lower screen is being touched, and a touch point scaled to 256 by 192. Each pointer
 * gets a role when it goes down (button area, floating stick or stylus), and every touch event
 * rebuilds the touch mask from all live fingers. send then merges that mask with bits set from
 * outside and with pulses. Screen rectangles exist only after layoutScreens stores a size;
 * applyScreens then places both screens for single- or dual-screen display and passes them to
 * Native.setLayout, and a self-reposting task rechecks the race state every 200 ms.
 */
package com.dalvavo.port;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

final class ControlsView extends View {
    /**
     * Per-pointer state: the down point (x0, y0), which a stick finger drags along, the current
     * point, and the role fixed at touch-down.
     */
    private static final class Finger {
        float x0;
        float y0;
        float x;
        float y;
        int role;
    }

    private static final int ROLE_BUTTONS = 0;
    private static final int ROLE_STICK = 1;
    private static final int ROLE_STYLUS = 2;

    /**
     * Bits for the view's own buttons; they act at touch-down and are stripped from the mask
     * before it is sent.
     */
    private static final int SCREENS = 0x08000000;
    private static final int SWAP = 0x40000000;

    private static final int NET     = 0x20000000;
    private static final int MIC     = 0x10000000;

    /**
     * SCREENS, SWAP, NET and MIC together (0x08 + 0x40 + 0x20 + 0x10 = 0x78 in the top byte).
     */
    private static final int OWN = 0x78000000;
    private boolean mOnline;
    /**
     * A negative count shows "no server" and zero hides the player line in onDraw.
     */
    private int mPlayers;
    private String mPlayerNames = "";
    private Runnable mOnMic;
    private boolean mVoice;
    private boolean mMicOn;
    private boolean mSingle;
    private boolean mSwapped;
    /**
     * Race state the single-screen layout was last built for; mWatchRace compares the current
     * state against it.
     */
    private boolean mShownRace;
    private Runnable mOnNetwork;

    private static final class Button {
        final int bits;
        String label;
        float x;
        float y;
        float r;

        Button(int bits, String label) {
            this.bits = bits;
            this.label = label;
        }

        /**
         * Compares squared distances against the radius times scale; buttonsAt passes 1.25, so a
         * button drawn with r 100 takes touches up to 125 px from its centre.
         */
        boolean hit(float px, float py, float scale) {
            float dx = px - x;
            float dy = py - y;
            float rr = r * scale;
            return dx * dx + dy * dy <= rr * rr;
        }
    }

    private final Button mA = new Button(Native.A, "A");
    private final Button mB = new Button(Native.B, "B");
    private final Button mX = new Button(Native.X, "X");
    private final Button mY = new Button(Native.Y, "Y");
    private final Button mL = new Button(Native.L, "L");
    private final Button mR = new Button(Native.R, "R");
    private final Button mStart = new Button(Native.START, "START");
    private final Button mSelect = new Button(Native.SELECT, "SELECT");
    private final Button mSwap = new Button(SWAP, "⇄");
    private final Button mNet = new Button(NET, "NET");
    private final Button mMic = new Button(MIC, "MIC");
    private boolean mGamepadMode;
    private final Button mScreens = new Button(SCREENS, "2");

    /**
     * MIC and NET follow their own rules before the gamepad check, so gamepad mode hides every
     * other button except SWAP and SCREENS.
     */
    private boolean hidden(Button b, boolean race) {
        if (b.bits == MIC) return !mVoice;
        // The network button is hidden while a race is running.
        if (b.bits == NET) return race;
        return mGamepadMode && b.bits != SWAP && b.bits != SCREENS;
    }

    boolean isGamepadMode() {
        return mGamepadMode;
    }

    /**
     * Dropping all fingers and touch bits keeps a button held at the switch from staying pressed;
     * pad and stick bits set from outside are kept.
     */
    void setGamepadMode(boolean on) {
        mGamepadMode = on;
        mFingers.clear();
        mTouchButtons = 0;
        send();
        invalidate();
    }

    /**
     * Presses bits for about 120 ms with no finger: they are ORed into the sent mask and cleared
     * by a delayed callback. onDraw leaves pulse bits out, so pulsed buttons do not light up.
     */
    void pulse(final int bits) {
        mPulseButtons |= bits;
        send();
        postDelayed(() -> {
            mPulseButtons &= ~bits;
            send();
        }, 120);
    }

    /**
     * This order is both draw order and hit-test order; hit tests OR every hit, so overlapping
     * enlarged radii can press two buttons at once.
     */
    private final Button[] mButtons = {
        mA, mB, mX, mY, mL, mR, mStart, mSelect, mSwap, mNet, mMic, mScreens
    };

    private final SparseArray<Finger> mFingers = new SparseArray<>();
    private int mPadButtons;
    private int mStickButtons;
    /**
     * mTouchButtons is rebuilt on every touch event, while the pad and stick masks come from
     * setPadButtons and setStickButtons.
     */
    private int mTouchButtons;
    private int mTouchX;
    private int mTouchY;
    private boolean mTouching;
    private int mPulseButtons;

    private final RectF mTopRect = new RectF();
    private final RectF mBottomRect = new RectF();
    /**
     * Both branches of applyScreens point this at mBottomRect, so stylus input always maps onto
     * the bottom screen wherever it is drawn.
     */
    private RectF mTouchRect = mBottomRect;

    private int mWidth;
    private int mHeight;
    private float mUnit;

    private final Runnable mWatchRace = new Runnable() {
        @Override
        public void run() {
            // Only the single-screen layout depends on the race state, so a change resets the swap
            // and rebuilds it. Started once from the constructor, this task reposts itself
            // indefinitely.
            if (mSingle && Native.isRace() != mShownRace) {
                mSwapped = false;
                applyScreens();
                invalidate();
            }
            postDelayed(this, 200);
        }
    };

    private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRing = new Paint(Paint.ANTI_ALIAS_FLAG);

    ControlsView(Context context) {
        super(context);
        // The saved single-screen choice is read before the first layout so the SCREENS label and
        // applyScreens agree with it.
        SharedPreferences prefs = context.getSharedPreferences("mkds", Context.MODE_PRIVATE);
        mSingle = prefs.getBoolean("single_screen", false);
        mScreens.label = mSingle ? "1" : "2";
        post(mWatchRace);
        mText.setColor(0xC0FFFFFF);
        mText.setTextAlign(Paint.Align.CENTER);
        mText.setFakeBoldText(true);
        mRing.setStyle(Paint.Style.STROKE);
        mRing.setColor(0x60FFFFFF);
    }

    void layoutScreens(int width, int height) {
        mWidth = width;
        mHeight = height;
        // For a 2400 by 1080 view, 1080/8 = 135 beats 2400/15 = 160, so unit is 135 and every
        // control scales from it.
        float unit = Math.min(height / 8.0f, width / 15.0f);
        mUnit = unit;

        Native.setWideAspect((float) width / height);
        applyScreens();

        float pad = unit * 0.6f;
        float sq = unit * 0.45f;
        float row = unit * 0.38f;

        // Face buttons hang off the bottom-right corner, SELECT and START straddle the top centre,
        // and the small view buttons stack in the top-left corner; with unit 135, A sits about 196
        // px from the right and 209 px from the bottom, with radius about 128.
        place(mA, width - unit * 1.45f, height - unit * 1.55f, unit * 0.95f);
        place(mR, width - unit * 1.45f, height - unit * 3.5f, unit * 0.9f);
        place(mB, width - unit * 3.45f, height - unit * 1.10f, unit * 0.75f);
        place(mL, width - unit * 3.45f, height - unit * 2.90f, unit * 0.7f);
        place(mX, width - unit * 3.1f, height - unit * 4.55f, unit * 0.5f);
        place(mY, width - unit * 4.75f, height - unit * 2.0f, unit * 0.5f);
        place(mSelect, width / 2.0f - unit * 1.3f, unit * 0.40f, row);
        place(mStart, width / 2.0f + unit * 1.3f, unit * 0.40f, row);
        place(mSwap, pad, pad, sq);
        place(mNet, unit * 1.75f, pad, sq);
        place(mMic, pad, unit * 1.75f, sq);
        place(mScreens, pad, unit * 2.90f, sq);
        mText.setTextSize(unit * 0.42f);
        mRing.setStrokeWidth(unit * 0.06f);
        invalidate();
    }

    private void applyScreens() {
        int width = mWidth;
        int height = mHeight;
        // Until layoutScreens has stored a size there is nothing to lay out, though mWatchRace and
        // the screen buttons can reach here earlier.
        if (width == 0) return;
        RectF top = mTopRect;
        RectF bottom = mBottomRect;
        if (mSingle) {
            boolean race = Native.isRace();
            mShownRace = race;
            // Race XOR swapped picks the screen: during a race the top screen fills the view
            // unless swapped, otherwise the bottom screen shows as a centred full-height 4:3 area.
            // The unused rect is emptied, which turns off stylus input in onTouchEvent.
            if (race != mSwapped) {
                top.set(0, 0, width, height);
                bottom.set(0, 0, 0, 0);
            } else {
                float w = height * 4.0f / 3.0f;
                bottom.set((width - w) / 2.0f, 0, (width + w) / 2.0f, height);
                top.set(0, 0, 0, 0);
            }
            mTouchRect = bottom;
            Native.setLayout(Math.round(top.left), Math.round(top.top),
                    Math.round(top.width()), Math.round(top.height()),
                    Math.round(bottom.left), Math.round(bottom.top),
                    Math.round(bottom.width()), Math.round(bottom.height()));
            return;
        }
        // The main screen fills the view, or a centred 4:3 area when swapped, and the other
        // becomes a 4:3 inset in the top-right corner. For 2400 by 1080: screenW 1440, x0 480,
        // side max(345.6, 360) = 360, lower2d 480, so the inset spans x 1920 to 2400 and y 0 to
        // 360.
        float screenW = height * 4.0f / 3.0f;
        float x0 = (width - screenW) / 2.0f;
        float side = Math.max(height * 0.32f, x0 * 3.0f / 4.0f);
        float lower2d = side * 4.0f / 3.0f;
        RectF mainRect = mSwapped ? bottom : top;
        RectF touchRect = mSwapped ? top : bottom;
        if (mSwapped) {
            mainRect.set(x0, 0, (width + screenW) / 2.0f, height);
        } else {
            mainRect.set(0, 0, width, height);
        }
        touchRect.set(width - lower2d, 0, width, side);
        mTouchRect = bottom;
        // Native always gets the top rect first and the bottom rect second, rounded to pixels,
        // whichever one is the main screen.
        Native.setLayout(Math.round(top.left), Math.round(top.top),
                Math.round(top.width()), Math.round(top.height()),
                Math.round(bottom.left), Math.round(bottom.top),
                Math.round(bottom.width()), Math.round(bottom.height()));
    }

    private static void place(Button b, float x, float y, float r) {
        b.x = x;
        b.y = y;
        b.r = r;
    }

    void setOnNetwork(Runnable onNetwork) {
        mOnNetwork = onNetwork;
    }

    void setOnline(boolean online) {
        mOnline = online;
        invalidate();
    }

    void setPlayers(int count, String names) {
        mPlayers = count;
        mPlayerNames = names;
        invalidate();
    }

    void setOnMic(Runnable onMic) {
        mOnMic = onMic;
    }

    void setVoice(boolean enabled, boolean on) {
        mVoice = enabled;
        mMicOn = on;
        invalidate();
    }

    void setPadButtons(int bits) {
        mPadButtons = bits;
        send();
    }

    void setStickButtons(int bits) {
        mStickButtons = bits;
        send();
    }

    /**
     * Every input change goes through here and sends the union of all four masks together with the
     * latest stylus state.
     */
    private void send() {
        Native.setInput(mPadButtons | mStickButtons | mTouchButtons | mPulseButtons,
                mTouching, mTouchX, mTouchY);
    }

    private int buttonsAt(float x, float y) {
        int bits = 0;
        // The race state is read once so every button in this pass uses the same visibility.
        boolean race = Native.isRace();
        for (Button b : mButtons) {
            if (hidden(b, race)) continue;
            if (b.hit(x, y, 1.25f)) bits |= b.bits;
        }
        return bits;
    }

    /**
     * An axis counts only past a dead zone of 0.3 unit and above 45% of the other axis, so
     * near-diagonals press two directions. With unit 135 (dead zone 40.5), dx 60 and dy -30 give
     * only RIGHT, while dx 60 and dy -50 give RIGHT and UP.
     */
    private int stickDirection(Finger f) {
        float dx = f.x - f.x0;
        float dy = f.y - f.y0;
        float deadzone = mUnit * 0.30f;
        int bits = 0;
        if (Math.abs(dx) > deadzone && Math.abs(dx) > Math.abs(dy) * 0.45f) {
            bits |= dx < 0 ? Native.LEFT : Native.RIGHT;
        }
        if (Math.abs(dy) > deadzone && Math.abs(dy) > Math.abs(dx) * 0.45f) {
            bits |= dy < 0 ? Native.UP : Native.DOWN;
        }
        return bits;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            float x = event.getX(index);
            float y = event.getY(index);
            Finger f = new Finger();
            f.x0 = x;
            f.x = x;
            f.y0 = y;
            f.y = y;
            // View buttons act once, at touch-down; the else-if order gives SCREENS precedence
            // over SWAP, NET and MIC when enlarged hit areas overlap.
            int tapped = buttonsAt(x, y);
            if (tapped != 0) {
                f.role = ROLE_BUTTONS;
                if ((tapped & SCREENS) != 0) {
                    mSingle = !mSingle;
                    mSwapped = false;
                    mScreens.label = mSingle ? "1" : "2";
                    SharedPreferences prefs =
                            getContext().getSharedPreferences("mkds", Context.MODE_PRIVATE);
                    prefs.edit().putBoolean("single_screen", mSingle).apply();
                    applyScreens();
                } else if ((tapped & SWAP) != 0) {
                    mSwapped = !mSwapped;
                    applyScreens();
                } else if ((tapped & NET) != 0 && mOnNetwork != null) {
                    mOnNetwork.run();
                } else if ((tapped & MIC) != 0 && mOnMic != null) {
                    mOnMic.run();
                }
            } else if (mTouchRect.width() > 0 && mTouchRect.contains(x, y)) {
                f.role = ROLE_STYLUS;
            } else if (mGamepadMode) {
                mGamepadMode = false;
                f.role = x < mWidth * 0.5f ? ROLE_STICK : ROLE_BUTTONS;
            } else if (x < mWidth * 0.5f) {
                f.role = ROLE_STICK;
            } else {
                f.role = ROLE_BUTTONS;
            }
            mFingers.put(event.getPointerId(index), f);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            // Only the lifted pointer is dropped; the position pass below skips it because it is
            // no longer in mFingers.
            mFingers.remove(event.getPointerId(index));
        } else if (action == MotionEvent.ACTION_CANCEL) {
            mFingers.clear();
        }

        for (int i = 0; i < event.getPointerCount(); i++) {
            Finger f = mFingers.get(event.getPointerId(i));
            if (f == null) continue;
            f.x = event.getX(i);
            f.y = event.getY(i);
            if (f.role == ROLE_STICK) {
                float dx = f.x - f.x0;
                float dy = f.y - f.y0;
                float maxDistance = mUnit * 1.2f;
                float distance = (float) Math.hypot(dx, dy);
                // Past 1.2 units the origin is dragged along the same line so the thumb stays at
                // that distance: with unit 135 (limit 162), dx 200 and dy 0 move x0 to x - 162.
                if (distance > maxDistance) {
                    f.x0 = f.x - dx * maxDistance / distance;
                    f.y0 = f.y - dy * maxDistance / distance;
                }
            }
        }

        int touch = 0;
        boolean touching = false;
        // Rebuilding from the live fingers means a released finger's bits disappear on the same
        // event.
        for (int i = 0; i < mFingers.size(); i++) {
            Finger f = mFingers.valueAt(i);
            if (f.role == ROLE_STICK) {
                touch |= stickDirection(f);
            } else if (f.role == ROLE_STYLUS) {
                touching = true;
                // Scales the touch rect to 256 by 192 and clamps at the edges: 240 px into a
                // 480-wide rect gives x 128. With several stylus fingers, the last one in mFingers
                // order wins.
                mTouchX = clamp((int) ((f.x - mTouchRect.left) * 256 / mTouchRect.width()), 255);
                mTouchY = clamp((int) ((f.y - mTouchRect.top) * 192 / mTouchRect.height()), 191);
            } else {
                // Button fingers hit-test again on every event, so sliding onto another button
                // changes what is held; OWN bits are removed here.
                touch |= buttonsAt(f.x, f.y) & ~OWN;
            }
        }

        // A haptic tick fires only when a bit appears that was not held before, not on release or
        // while holding steady.
        if ((touch & ~mTouchButtons) != 0) {
            performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
        }
        mTouchButtons = touch;
        mTouching = touching;
        send();
        invalidate();
        return true;
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(max, value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Pulse bits are left out, so only real holds draw as pressed.
        int held = mPadButtons | mStickButtons | mTouchButtons;
        boolean race = Native.isRace();

        for (Button b : mButtons) {
            if (hidden(b, race)) continue;
            // The view's own buttons never show as pressed.
            boolean down = (b.bits & OWN) == 0 && (held & b.bits) == b.bits;
            int color;
            if (down) {
                color = 0x80FFFFFF;
            } else if (b.bits == NET && mOnline) {
                color = 0x7030A060;
            } else if (b.bits == MIC) {
                color = mMicOn ? 0x7030A060 : 0x70A03030;
            } else {
                color = 0x38000000;
            }
            mFill.setColor(color);
            canvas.drawCircle(b.x, b.y, b.r, mFill);
            canvas.drawCircle(b.x, b.y, b.r, mRing);
            float saved = mText.getTextSize();
            // Labels longer than two characters (START, SELECT, NET, MIC) shrink to fit the
            // circle; the size is restored afterwards because mText is shared across buttons.
            if (b.label.length() > 2) mText.setTextSize(b.r * 0.55f);
            // Ascent is negative, so subtracting half of descent plus ascent centres the text
            // vertically on b.y.
            canvas.drawText(b.label, b.x,
                    b.y - (mText.descent() + mText.ascent()) / 2.0f, mText);
            mText.setTextSize(saved);
        }

        if (mOnline && !race && mPlayers != 0) {
            float saved = mText.getTextSize();
            mText.setTextSize(mUnit * 0.32f);
            mText.setTextAlign(Paint.Align.LEFT);
            String label = mPlayers < 0 ? "no server"
                    : mPlayers == 1 ? "1 online (you)" : mPlayers + " online";
            // Name lists longer than 36 characters are cut to 35 characters plus an ellipsis.
            if (mPlayers > 1 && !mPlayerNames.isEmpty()) {
                String names = mPlayerNames.length() > 36
                        ? mPlayerNames.substring(0, 35) + "…" : mPlayerNames;
                label += ": " + names;
            }
            // Drawn just right of the NET button, which is hidden during a race, as is this line.
            canvas.drawText(label, mNet.x + mNet.r * 1.3f,
                    mNet.y - (mText.descent() + mText.ascent()) / 2.0f, mText);
            mText.setTextAlign(Paint.Align.CENTER);
            mText.setTextSize(saved);
        }

        for (int i = 0; i < mFingers.size(); i++) {
            Finger f = mFingers.valueAt(i);
            if (f.role != ROLE_STICK) continue;
            mFill.setColor(0x30000000);
            // The base ring uses the same 1.2-unit radius as the drag limit in onTouchEvent, so
            // the knob stays on its rim at most.
            canvas.drawCircle(f.x0, f.y0, mUnit * 1.2f, mFill);
            canvas.drawCircle(f.x0, f.y0, mUnit * 1.2f, mRing);
            mFill.setColor(0x70FFFFFF);
            canvas.drawCircle(f.x, f.y, mUnit * 0.5f, mFill);
        }

        // A faint hint ring marks the usual stick spot whenever no stick finger is down outside
        // gamepad mode.
        if (!mGamepadMode && (mFingers.size() == 0 || !hasStick())) {
            mRing.setAlpha(48);
            canvas.drawCircle(mUnit * 2.2f, mHeight - mUnit * 2.2f, mUnit * 1.2f, mRing);
            // setAlpha keeps the RGB and puts back the 0x60 (96) alpha set in the constructor.
            mRing.setAlpha(96);
        }
    }

    private boolean hasStick() {
        for (int i = 0; i < mFingers.size(); i++) {
            if (mFingers.valueAt(i).role == ROLE_STICK) return true;
        }
        return false;
    }
}
