/*
 * Drives an end icon that opens and closes the dropdown list of an AutoCompleteTextView, keeping
 * its own open flag, fade animators and accessibility handling in step with the popup. r() builds
 * both animators and fetches the AccessibilityManager, which m, a and o call methods on and
 * setDropdownOpen relies on, so r() must run before them. m() binds the text view and installs
 * touch and dismiss listeners, which s() removes again. Accessibility clicks in o() go through
 * toggleDropdownState and then arm clickPending and lastTouchTime, so the next toggle arriving
 * within 300 ms is swallowed once.
 */
package app.bridge;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.fx.player.media.R;

public final class DropdownEndIconDelegate extends EndIconDelegate {

    public final ClickListener clickListener = new ClickListener(this, 1);
    public final DropdownFocusListener focusListener = new DropdownFocusListener(this, 1);
    public final MultiDispatcher accessibilityDelegate = new MultiDispatcher(this, 2);
    public AccessibilityManager accessibilityManager;
    /**
     * Starts at Long.MAX_VALUE so the first toggleDropdownState sees a negative elapsed time (now
     * minus MAX_VALUE) and clears any clickPending before deciding.
     */
    public long lastTouchTime = Long.MAX_VALUE;
    public ValueAnimator fadeInAnimator;
    public ValueAnimator fadeOutAnimator;
    public final int fadeInDurationMs;
    public final int fadeOutDurationMs;
    public final TimeInterpolator easingInterpolator;

    public AutoCompleteTextView dropdownView;
    /**
     * The delegate's own notion of open state; it can differ from dropdownView.isPopupShowing(),
     * which o() compares against it to resync the two.
     */
    public boolean dropdownOpen;
    public boolean dropdownEnabled;
    /**
     * While set and still within 300 ms of lastTouchTime, the next toggleDropdownState call only
     * clears it instead of toggling.
     */
    public boolean clickPending;

    public DropdownEndIconDelegate(EndIconHost host) {
        super(host);

        // Both durations read the same theme attribute, passing 67 and 50 respectively as the last
        // argument to resolveDuration.
        fadeInDurationMs = MaterialAttrs.resolveDuration(host.getContext(), R.attr.motionDurationShort3, 67);
        fadeOutDurationMs = MaterialAttrs.resolveDuration(host.getContext(), R.attr.motionDurationShort3, 50);
        easingInterpolator = MaterialAttrs.resolveInterpolator(
                host.getContext(),
                R.attr.motionEasingLinearInterpolator,
                MotionConstants.LINEAR
        );
    }

    @Override
    public final void a() {
        // With touch exploration on, the popup is dismissed when the dropdown view passes
        // EditTextUtils.w and d has no focus.
        if (accessibilityManager.isTouchExplorationEnabled()
                && EditTextUtils.w(dropdownView)
                && !d.hasFocus()) {
            dropdownView.dismissDropDown();
        }
        // Posted rather than run inline, so the task executes from the view's message queue after
        // this call returns.
        dropdownView.post(new CarouselTask(this, 13));
    }

    @Override
    public final int c() {
        return R.string.exposed_dropdown_menu_content_description;
    }

    @Override
    public final int d() {
        return R.drawable.mtrl_dropdown_arrow;
    }

    @Override
    public final View.OnFocusChangeListener e() {
        return focusListener;
    }

    @Override
    public final View.OnClickListener f() {
        return clickListener;
    }

    @Override
    public final MultiDispatcher h() {
        return accessibilityDelegate;
    }

    @Override
    public final boolean i(int visibleEndIconCount) {
        return visibleEndIconCount != 0;
    }

    @Override
    public final boolean j() {
        return dropdownEnabled;
    }

    @Override
    public final boolean l() {
        return dropdownOpen;
    }

    @Override
    public final void m(EditText editText) {
        // Only an AutoCompleteTextView can show a dropdown, so any other EditText fails with an
        // unchecked exception before any listener is attached.
        if (!(editText instanceof AutoCompleteTextView)) {
            throw new RuntimeException("EditText needs to be an AutoCompleteTextView if an Exposed Dropdown Menu is being used.");
        }

        dropdownView = (AutoCompleteTextView) editText;
        // These listeners replace any previously set on the view and are cleared again in s().
        dropdownView.setOnTouchListener(new DropdownTouchListener(this, 0));
        dropdownView.setOnDismissListener(new DropdownDismissListener(this));
        dropdownView.setThreshold(0);

        a.setErrorIconDrawable(null);

        if (!EditTextUtils.w(editText) && accessibilityManager.isTouchExplorationEnabled()) {
            // 2 is View.IMPORTANT_FOR_ACCESSIBILITY_NO; it is applied to d only when touch
            // exploration is on and the view fails EditTextUtils.w.
            d.setImportantForAccessibility(2);
        }

        a.setEndIconVisible(true);
    }

    @Override
    public final void n(NodeInfoCompat info) {
        if (!EditTextUtils.w(dropdownView)) {
            // Reporting the node as a Spinner makes screen readers present the field as a picker;
            // skipped when EditTextUtils.w holds.
            info.setClassName(Spinner.class.getName());
        }
        // Hint text is dropped whenever the node reports it is showing the hint; API 26+ asks the
        // platform node directly, older releases read boolean property 4 instead.
        if (Build.VERSION.SDK_INT >= 26) {
            if (info.nodeInfo.isShowingHintText()) {
                info.setHintText(null);
            }
        } else {
            if (info.getBooleanProperty(4)) {
                info.setHintText(null);
            }
        }
    }

    @Override
    public final void o(AccessibilityEvent event) {
        if (!accessibilityManager.isEnabled() || EditTextUtils.w(dropdownView)) {
            return;
        }

        // Focus events toggle only when dropdownOpen says open but the popup is not actually
        // showing; clicks always toggle.
        boolean shouldToggle = (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED
                || event.getEventType() == AccessibilityEvent.TYPE_VIEW_FOCUSED)
                && dropdownOpen
                && !dropdownView.isPopupShowing();

        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED || shouldToggle) {
            toggleDropdownState();
            // Arming the flag with the current time turns a toggleDropdownState call within the
            // next 300 ms into a no-op, so one action is not handled twice.
            clickPending = true;
            lastTouchTime = System.currentTimeMillis();
        }
    }

    @Override
    public final void r() {
        ValueAnimator fadeIn = ValueAnimator.ofFloat(0f, 1f);
        fadeIn.setInterpolator(easingInterpolator);
        fadeIn.setDuration(fadeInDurationMs);
        fadeIn.addUpdateListener(new FadeUpdateListener(this, 2));
        fadeInAnimator = fadeIn;

        ValueAnimator fadeOut = ValueAnimator.ofFloat(1f, 0f);
        fadeOut.setInterpolator(easingInterpolator);
        fadeOut.setDuration(fadeOutDurationMs);
        fadeOut.addUpdateListener(new FadeUpdateListener(this, 2));
        fadeOutAnimator = fadeOut;

        // Only fadeOut gets an end listener; fadeIn has none.
        fadeOut.addListener(new FadeEndListener(this, 3));

        accessibilityManager = (AccessibilityManager) c.getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    @Override
    public final void s() {
        // m() may never have run, so dropdownView can still be null here.
        if (dropdownView != null) {
            dropdownView.setOnTouchListener(null);
            dropdownView.setOnDismissListener(null);
        }
    }

    public final void setDropdownOpen(boolean open) {
        // Repeated calls with the same value do nothing; on a change fadeIn is cancelled and
        // fadeOut started, whichever direction the state moved.
        if (dropdownOpen != open) {
            dropdownOpen = open;
            fadeInAnimator.cancel();
            fadeOutAnimator.start();
        }
    }

    public final void toggleDropdownState() {
        if (dropdownView == null) {
            return;
        }

        // A click arriving within 300 ms of a touch/accessibility toggle is ignored once.
        long timeSinceTouch = System.currentTimeMillis() - lastTouchTime;
        // Example: lastTouchTime 1000 and now 1200 gives 200, so a pending flag survives and this
        // call is swallowed; now 1400 gives 400, the flag is cleared and the state toggles.
        if (timeSinceTouch < 0L || timeSinceTouch > 300L) {
            clickPending = false;
        }

        if (!clickPending) {
            setDropdownOpen(!dropdownOpen);

            if (dropdownOpen) {
                dropdownView.requestFocus();
                dropdownView.showDropDown();
            } else {
                dropdownView.dismissDropDown();
            }
        } else {
            clickPending = false;
        }
    }
}
