/*
 * Builds and shows the audio-track and video-quality picker dialogs for a media3 ExoPlayer, drawn
 * as rounded dark cards with Arabic or English text chosen from the default locale. Each dialog
 * reads the DefaultTrackSelector's current mapped track info and flattens every track of the
 * matching renderer type into a list of TrackRef entries. It marks the row whose group and first
 * track match that renderer's selection override, or the Auto row when there is none. Rows are
 * built by addOptionRow or addQualityRow, which attach click, focus and key listeners; the click
 * listeners are given the dialog, so the dialog is created before its rows. After show(), the
 * window is sized from the screen width in dp and a row gets a posted focus task so D-pad
 * navigation starts there.
 */
package app.bridge;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;

import com.fx.player.media.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;

public final class TrackSelectionMenu {
    /**
     * Used for every view, resource and system-service lookup; when it is an Activity, its decor
     * view's system UI flags are copied onto each dialog.
     */
    public final Context context;
    /**
     * Left mutable; both dialog methods return without doing anything while it is null.
     */
    public ExoPlayer player;
    /**
     * Source of the mapped track info and of the current selection overrides that both dialogs
     * read.
     */
    public final DefaultTrackSelector trackSelector;
    /**
     * Resolved once at construction and reused for row and header titles.
     */
    public final Typeface typeface;

    public TrackSelectionMenu(Context context, ExoPlayer player, DefaultTrackSelector trackSelector) {
        this.context = context;
        this.player = player;
        this.trackSelector = trackSelector;
        Typeface loaded;
        try {
            // Any exception while loading the bundled font falls back to Typeface.DEFAULT, so
            // construction does not fail on a missing or broken font resource.
            loaded = FontLoader.loadFont(context, R.font.m7);
        } catch (Exception e) {
            loaded = Typeface.DEFAULT;
        }
        this.typeface = loaded;
    }

    /**
     * Converts density-independent pixels to whole pixels (unit 1 is dip), truncating the result;
     * on a 2.0-density screen dp(14) gives 28, and on a 1.5-density screen dp(3) gives 4 (4.5
     * truncated).
     */
    public final int dp(int i) {
        return (int) TypedValue.applyDimension(1, (float) i, this.context.getResources().getDisplayMetrics());
    }

    // True on TV devices or screens whose smallest width is at least 600dp.
    public final boolean isTabletLayout() {
        try {
            // Mode type 4 is the television UI mode. Lookup errors are swallowed so the
            // smallest-width check below still runs.
            UiModeManager mgr = (UiModeManager) this.context.getSystemService("uimode");
            if (mgr != null && mgr.getCurrentModeType() == 4) {
                return true;
            }
        } catch (Throwable th) {
        }
        try {
            // Falls back to false if the configuration cannot be read.
            return this.context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        } catch (Throwable th2) {
            return false;
        }
    }

    /**
     * Shared display step for dialogs built on createSectionCard, such as the audio dialog;
     * linearLayout is the option list whose first row should receive focus.
     */
    public final void showDialog(AppDialog dialog, LinearLayout linearLayout) {
        if (dialog.getWindow() != null) {
            // A transparent window background leaves only the card's own rounded background
            // visible.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.show();
        if (dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            Context context = this.context;
            if (context instanceof Activity) {
                // Copies the host activity's system UI visibility flags so showing the dialog
                // keeps the same full-screen or immersive state.
                window.getDecorView().setSystemUiVisibility(((Activity) context).getWindow().getDecorView().getSystemUiVisibility());
            }
            float density = this.context.getResources().getDisplayMetrics().density;
            // Screen width in dp, clamped to at least 1 so the width math below never starts from
            // zero.
            int screenWidthDp = Math.max(1, (int) (((float) this.context.getResources().getDisplayMetrics().widthPixels) / density));
            int widthDp;
            if (isTabletLayout()) {
                // Tablet width is the screen minus 90dp, kept between 390 and 520dp; an 800dp-wide
                // screen gives 710, capped to 520.
                widthDp = Math.min(520, Math.max(390, screenWidthDp - 90));
            } else {
                // Phone width is two thirds of the screen, kept between 285 and 390dp; a 400dp
                // screen gives 264, raised to 285, and a 640dp screen gives 422, capped to 390.
                widthDp = Math.min(390, Math.max(285, (int) (((float) screenWidthDp) * 0.66f)));
            }
            // -2 is wrap content, so the card's content decides how tall the dialog is.
            window.setLayout(dp(widthDp), -2);
        }
        // Unlike the video dialog, this always targets the first row (the Auto option), because
        // addOptionRow does not mark any row as selected.
        if (linearLayout.getChildCount() > 0) {
            View firstChild = linearLayout.getChildAt(0);
            Objects.requireNonNull(firstChild);
            firstChild.post(new PostRunnable(firstChild, 0));
        }
    }

    /**
     * Any Throwable from reading the default locale yields false, so callers fall back to English.
     */
    public static boolean isArabicLocale() {
        try {
            String language = Locale.getDefault().getLanguage();
            // Lowercasing with Locale.US makes the prefix check independent of the device's own
            // casing rules.
            if (language != null && language.toLowerCase(Locale.US).startsWith("ar")) {
                return true;
            }
            return false;
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * The locale is checked on every call, so a language change takes effect the next time a
     * dialog is built.
     */
    public static String chooseLocalized(String arabic, String english) {
        return isArabicLocale() ? arabic : english;
    }

    /**
     * Builds one tappable row with a title, an optional subtitle and a check icon when selected,
     * then appends it to parent with a 5dp bottom gap.
     */
    public final void addOptionRow(LinearLayout parent, String title, String subtitle, boolean selected, View.OnClickListener listener) {
        LinearLayout.LayoutParams rowParams;
        LinearLayout row = new LinearLayout(this.context);
        // Horizontal row whose children are centred vertically (gravity 16).
        row.setOrientation(0);
        row.setGravity(16);
        row.setPadding(dp(14), dp(12), dp(14), dp(12));
        row.setFocusable(true);
        // Focusable for D-pad or remote navigation but not in touch mode, so a tap clicks the row
        // at once instead of first moving focus to it.
        row.setFocusableInTouchMode(false);
        row.setClickable(true);
        // Selected rows get the highlighted card style; the other two flags are always false here.
        row.setBackground(createCardBackground(selected, false, false));

        LinearLayout textColumn = new LinearLayout(this.context);
        textColumn.setOrientation(1);

        TextView titleView = new TextView(this.context);
        titleView.setText(title);
        titleView.setTextColor(-1);
        titleView.setTextSize(2, 15.0f);
        // Style 1 is bold, so the selected entry's title stands out.
        titleView.setTypeface(this.typeface, selected ? 1 : 0);
        textColumn.addView(titleView);

        TextView subtitleView = null;
        // A null or empty subtitle adds no view and leaves finalSubtitleView null for the focus
        // listener; the audio dialog passes "" for every row, so its rows show titles only.
        if (subtitle != null && !subtitle.isEmpty()) {
            subtitleView = new TextView(this.context);
            subtitleView.setText(subtitle);
            subtitleView.setTextColor(selected ? -11029003 : -7169113);
            subtitleView.setTextSize(2, 11.0f);
            subtitleView.setPadding(0, dp(2), 0, 0);
            textColumn.addView(subtitleView);
        }
        // Zero width with weight 1 makes the text column take all the space left beside the check
        // icon.
        row.addView(textColumn, new LinearLayout.LayoutParams(0, -2, 1.0f));

        if (selected) {
            ImageView checkIcon = new ImageView(this.context);
            checkIcon.setImageResource(R.drawable.ic_check_24);
            checkIcon.setColorFilter(-12738584);
            row.addView(checkIcon, new LinearLayout.LayoutParams(dp(22), dp(22)));
        }

        row.setOnClickListener(listener);
        TextView finalSubtitleView = subtitleView;
        // The trailing 1 here and the 0 passed from addQualityRow are variant flags whose meaning
        // is set inside the listener classes.
        row.setOnFocusChangeListener(new RowFocusListener(this, selected, titleView, finalSubtitleView, 1));
        row.setOnKeyListener(new RowKeyListener(this, selected, 1));
        rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.bottomMargin = dp(5);
        parent.addView(row, rowParams);
    }

    /**
     * Lists every audio track as a row after an Auto row inside a section card; returns silently
     * with no player, and shows a short toast when track info is not mapped yet or no audio track
     * exists.
     */
    public final void showAudioTrackDialog() {
        if (this.player == null) {
            return;
        }
        DefaultTrackSelector selector = this.trackSelector;
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = selector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            Toast.makeText(this.context, "Track info not available", 0).show();
            return;
        }
        ArrayList trackNames = new ArrayList<>();
        ArrayList trackRefs = new ArrayList<>();
        int audioRendererIndex = -1;
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            // Renderer type 1 is audio. With more than one audio renderer, tracks from all of them
            // are listed and audioRendererIndex keeps the last one, which is the one whose
            // override is read.
            if (mappedTrackInfo.getRendererType(i) == 1) {
                audioRendererIndex = i;
                for (int groupIndex = 0; groupIndex < mappedTrackInfo.getTrackGroups(i).length; groupIndex++) {
                    TrackGroup trackGroup = mappedTrackInfo.getTrackGroups(i).get(groupIndex);
                    for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                        Format format = trackGroup.getFormat(trackIndex);
                        String language = format.language;
                        String label = "";
                        if (!TextUtils.isEmpty(format.label)) {
                            label = format.label;
                        }
                        String trackName;
                        // "und" is the undetermined language code and is treated the same as no
                        // language.
                        if (TextUtils.isEmpty(language) || "und".equals(language)) {
                            trackName = label;
                            if (trackName.isEmpty()) {
                                // Unlabelled tracks are numbered by their 1-based place in the
                                // flattened list, so the third entry across all groups, if
                                // unnamed, becomes "Track 3".
                                trackName = chooseLocalized("مسار ", "Track ") + (trackRefs.size() + 1);
                            }
                        } else {
                            Locale locale = Locale.forLanguageTag(language);
                            // The language name is written in that language itself, so "fr" shows
                            // as "français" whatever the device locale.
                            String displayLanguage = locale.getDisplayLanguage(locale);
                            // With a label present, the language name, a bullet separator and the
                            // label are passed to CryptoUtils.concat to form the row title.
                            trackName = label.isEmpty() ? displayLanguage : CryptoUtils.concat(displayLanguage, " • ", label);
                        }
                        trackNames.add(trackName);
                        // trackNames and trackRefs grow together, so the name at index i always
                        // belongs to the TrackRef at index i. Audio refs pass 0 for the two
                        // trailing fields, which the video dialog fills with height and bitrate.
                        trackRefs.add(new TrackRef(i, groupIndex, trackIndex, 0, 0));
                    }
                }
            }
        }
        if (trackRefs.isEmpty()) {
            Toast.makeText(this.context, chooseLocalized("لا توجد مسارات صوت", "No audio tracks available"), 0).show();
            return;
        }

        int selectedIndex = -1;
        DefaultTrackSelector.Parameters parameters = selector.getParameters();
        if (audioRendererIndex != -1) {
            // Without an override for the audio renderer's track groups, selectedIndex stays -1
            // and Auto is shown as selected.
            DefaultTrackSelector.SelectionOverride override = parameters.getSelectionOverride(audioRendererIndex, mappedTrackInfo.getTrackGroups(audioRendererIndex));
            if (override != null) {
                for (int j = 0; j < trackRefs.size(); j++) {
                    TrackRef trackRef = (TrackRef) trackRefs.get(j);
                    // Matching compares the override's group index and its first track index
                    // against each ref.
                    if (override.groupIndex == trackRef.groupIndex && override.tracks[0] == trackRef.trackIndex) {
                        selectedIndex = j;
                        break;
                    }
                }
            }
        }
        LinearLayout card = createSectionCard(chooseLocalized("مسارات الصوت", "Audio tracks"));
        ScrollView scrollView = new ScrollView(this.context);
        LinearLayout optionList = new LinearLayout(this.context);
        optionList.setOrientation(1);
        optionList.setPadding(dp(10), dp(4), dp(10), dp(4));
        // The dialog is created before its rows so each click listener can be given the dialog
        // instance.
        AppDialog dialog = new DialogBuilder(this.context, R.style.ProfessionalDialogTheme).setView(card).create();
        // Auto is always the first row, so it is the row that receives focus in showDialog.
        addOptionRow(optionList, chooseLocalized("تلقائي", "Auto"), "", selectedIndex == -1, new AutoTrackClickListener(this, trackRefs, dialog));
        for (int rowIndex = 0; rowIndex < trackRefs.size(); rowIndex++) {
            TrackRef trackRef = (TrackRef) trackRefs.get(rowIndex);
            boolean isSelected = rowIndex == selectedIndex;
            // The trailing 2 marks the audio variant for TrackClickListener; the video dialog
            // passes 1.
            addOptionRow(optionList, (String) trackNames.get(rowIndex), "", isSelected, new TrackClickListener(this, trackRef, mappedTrackInfo, dialog, 2));
        }
        // Rows sit inside a ScrollView so a long track list scrolls within the card.
        scrollView.addView(optionList);
        card.addView(scrollView);
        showDialog(dialog, optionList);
    }

    /**
     * Video-quality variant of a row: a badge on the leading side, title and subtitle in the
     * middle and a check or sliders icon at the end, with sizes a step larger on tablet or TV
     * layouts.
     */
    public final void addQualityRow(LinearLayout parent, String title, String subtitle, String badgeText, boolean selected, View.OnClickListener listener) {
        boolean isTabletLayout;
        LinearLayout.LayoutParams rowParams;
        LinearLayout row = new LinearLayout(this.context);
        row.setOrientation(0);
        // Layout direction 1 is right-to-left, so for Arabic the badge sits on the right and the
        // icon on the left.
        row.setLayoutDirection(isArabicLocale() ? 1 : 0);
        row.setGravity(16);
        isTabletLayout = isTabletLayout();
        row.setPadding(dp(isTabletLayout ? 13 : 12), dp(isTabletLayout ? 8 : 6), dp(isTabletLayout ? 13 : 12), dp(isTabletLayout ? 8 : 6));
        // Keeps rows at least 56dp tall (62dp on tablets), which the per-row figure in
        // showVideoQualityDialog's height estimate roughly matches.
        row.setMinimumHeight(dp(isTabletLayout ? 62 : 56));
        row.setFocusable(true);
        row.setFocusableInTouchMode(false);
        row.setClickable(true);
        // The selected flag is stored on the view so showVideoQualityDialog can later find this
        // row through isSelected() and give it focus.
        row.setSelected(selected);
        row.setBackground(createCardBackground(selected, false, false));

        TextView badge = new TextView(this.context);
        badge.setText(badgeText);
        badge.setGravity(17);
        badge.setTextColor(selected ? -1 : -4668465);
        badge.setTextSize(2, isTabletLayout ? 9.5f : 9.0f);
        badge.setTypeface(Typeface.DEFAULT, 1);
        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setColor(selected ? 1715314664 : -14669773);
        badgeBg.setCornerRadius((float) dp(10));
        badgeBg.setStroke(dp(1), selected ? -11029003 : 1430671967);
        badge.setBackground(badgeBg);
        // The badge box is fixed at 48x28dp (52x31dp on tablets), so texts such as "AUTO" or "FHD"
        // are centred in the same space on every row.
        row.addView(badge, new LinearLayout.LayoutParams(dp(isTabletLayout ? 52 : 48), dp(isTabletLayout ? 31 : 28)));

        LinearLayout textColumn = new LinearLayout(this.context);
        textColumn.setOrientation(1);
        textColumn.setPadding(dp(isTabletLayout ? 11 : 10), 0, dp(isTabletLayout ? 11 : 10), 0);

        TextView titleView = new TextView(this.context);
        titleView.setText(title);
        titleView.setTextColor(-1);
        titleView.setTextSize(2, isTabletLayout ? 15.0f : 14.0f);
        titleView.setTypeface(this.typeface, selected ? 1 : 0);
        textColumn.addView(titleView);

        // Unlike addOptionRow, the subtitle view is always created, even for an empty string, so
        // the focus listener here always gets a non-null view.
        TextView subtitleView = new TextView(this.context);
        subtitleView.setText(subtitle);
        subtitleView.setTextColor(selected ? -11029003 : -7169113);
        subtitleView.setTextSize(2, isTabletLayout ? 10.5f : 9.5f);
        subtitleView.setPadding(0, dp(2), 0, 0);
        textColumn.addView(subtitleView);
        row.addView(textColumn, new LinearLayout.LayoutParams(0, -2, 1.0f));

        ImageView iconView = new ImageView(this.context);
        // The selected row shows a check; the others show the sliders icon with a translucent
        // tint.
        iconView.setImageResource(selected ? R.drawable.ic_check_24 : R.drawable.ic_quality_sliders);
        iconView.setColorFilter(selected ? -9058049 : 1720424614);
        iconView.setPadding(dp(3), dp(3), dp(3), dp(3));
        row.addView(iconView, new LinearLayout.LayoutParams(dp(isTabletLayout ? 24 : 22), dp(isTabletLayout ? 24 : 22)));

        row.setOnClickListener(listener);
        row.setOnFocusChangeListener(new RowFocusListener(this, selected, titleView, subtitleView, 0));
        row.setOnKeyListener(new RowKeyListener(this, selected, 0));
        rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.bottomMargin = dp(isTabletLayout ? 6 : 4);
        parent.addView(row, rowParams);
    }

    /**
     * Finds the nearest ScrollView ancestor of view and posts a scroll that leaves 20dp above the
     * view's top; nothing happens if no ancestor is a ScrollView.
     */
    public final void scrollIntoView(View view) {
        View ancestor = (View) view.getParent();
        while (ancestor != null && !(ancestor instanceof ScrollView)) {
            ViewParent parent = ancestor.getParent();
            // Stops at the view root, whose parent is a ViewParent but not a View.
            if (parent instanceof View) {
                ancestor = (View) parent;
            } else {
                ancestor = null;
            }
        }
        if (ancestor instanceof ScrollView) {
            ScrollView scrollView = (ScrollView) ancestor;
            // getTop is measured within the view's direct parent and the result is clamped at 0;
            // at density 1 a row with top 12 gives max(0, 12 - 20) = 0.
            int scrollY = Math.max(0, view.getTop() - dp(20));
            // The scroll task is queued on the scroll view instead of running inline.
            scrollView.post(new ControllerRevealTask(scrollView, scrollY, 5));
        }
    }

    /**
     * Lists every video track, sorted, below an Auto row in a gradient card with a header, sized
     * to the screen and the track count; returns silently with no player and shows a toast when
     * track info or selectable tracks are missing.
     */
    public final void showVideoQualityDialog() {
        if (this.player == null) {
            return;
        }

        DefaultTrackSelector trackSelector;
        MappingTrackSelector.MappedTrackInfo mappedInfo;

        trackSelector = this.trackSelector;
        mappedInfo = trackSelector.getCurrentMappedTrackInfo();

        final MappingTrackSelector.MappedTrackInfo mappedTrackInfo = mappedInfo;

        if (mappedTrackInfo == null) {
            Toast.makeText(this.context, chooseLocalized("معلومات الجودة غير جاهزة", "Video quality information is not ready"), 0).show();
            return;
        }

        ArrayList arrayList = new ArrayList<>();
        int videoRendererIndex = -1;

        for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
            // Renderer type 2 is video; each TrackRef also records the format's height and bitrate
            // for sorting and for the fallback title.
            if (mappedTrackInfo.getRendererType(rendererIndex) == 2) {
                videoRendererIndex = rendererIndex;
                for (int groupIndex = 0; groupIndex < mappedTrackInfo.getTrackGroups(rendererIndex).length; groupIndex++) {
                    TrackGroup group = mappedTrackInfo.getTrackGroups(rendererIndex).get(groupIndex);
                    for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                        Format format = group.getFormat(trackIndex);
                        arrayList.add(new TrackRef(rendererIndex, groupIndex, trackIndex, format.height, format.bitrate));
                    }
                }
            }
        }

        // videoRendererIndex is needed later for the override lookup and for the Auto listener, so
        // a missing video renderer ends the dialog here too.
        if (arrayList.isEmpty() || videoRendererIndex < 0) {
            Toast.makeText(this.context, chooseLocalized("لا توجد جودات قابلة للتغيير", "No selectable video qualities"), 0).show();
            return;
        }

        // The override is matched against positions in this sorted copy, so currentIndex lines up
        // with the order in which rows are added.
        Collections.sort(arrayList, new HeightComparator(6));
        ArrayList list = new ArrayList<>(arrayList);
        DefaultTrackSelector.Parameters parameters = trackSelector.getParameters();
        DefaultTrackSelector.SelectionOverride override = parameters.getSelectionOverride(videoRendererIndex, mappedTrackInfo.getTrackGroups(videoRendererIndex));

        int currentIndex = -1;
        // Requires at least one track in the override before reading tracks[0]; with no override
        // currentIndex stays -1 and Auto is marked selected.
        if (override != null && override.tracks.length > 0) {
            for (int j = 0; j < list.size(); j++) {
                TrackRef trackRef = (TrackRef) list.get(j);
                if (override.groupIndex == trackRef.groupIndex && override.tracks[0] == trackRef.trackIndex) {
                    currentIndex = j;
                    break;
                }
            }
        }

        LinearLayout root = new LinearLayout(this.context);
        root.setOrientation(1);
        boolean isTablet;
        isTablet = isTabletLayout();
        root.setPadding(dp(7), dp(isTablet ? 6 : 4), dp(7), dp(isTablet ? 7 : 5));
        root.setLayoutDirection(isArabicLocale() ? 1 : 0);
        // Diagonal gradient from top-left to bottom-right between two dark colours, with rounded
        // corners and a thin stroke.
        GradientDrawable rootBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{-15657443, -15920616});
        rootBg.setCornerRadius((float) dp(26));
        rootBg.setStroke(dp(1), 1715314664);
        root.setBackground(rootBg);

        root.setElevation(dp(18));
        LinearLayout header = new LinearLayout(this.context);
        header.setOrientation(0);
        header.setGravity(16);
        header.setPadding(dp(17), dp(isTablet ? 9 : 6), dp(17), dp(isTablet ? 9 : 6));
        ImageView headerIcon = new ImageView(this.context);
        headerIcon.setImageResource(R.drawable.ic_quality_sliders);
        headerIcon.setColorFilter(-9058049);
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setColor(608018408);
        iconBg.setCornerRadius((float) dp(16));
        iconBg.setStroke(dp(1), 1715314664);
        headerIcon.setBackground(iconBg);
        headerIcon.setPadding(dp(isTablet ? 10 : 9), dp(isTablet ? 10 : 9), dp(isTablet ? 10 : 9), dp(isTablet ? 10 : 9));
        header.addView(headerIcon, new LinearLayout.LayoutParams(dp(isTablet ? 46 : 40), dp(isTablet ? 46 : 40)));
        LinearLayout headerText = new LinearLayout(this.context);
        headerText.setOrientation(1);
        headerText.setPadding(dp(12), 0, dp(12), 0);

        TextView title = new TextView(this.context);
        title.setText(chooseLocalized("جودة الفيديو", "Video quality"));
        title.setTextColor(-1);
        title.setTextSize(2, isTablet ? 17.0f : 16.0f);
        title.setTypeface(this.typeface, 1);
        headerText.addView(title);
        TextView headerSubtitle = new TextView(this.context);
        headerSubtitle.setText(chooseLocalized("اختر الدقة المناسبة للشاشة وسرعة الإنترنت", "Choose the best resolution for your screen and internet speed"));
        headerSubtitle.setTextColor(-7169113);
        headerSubtitle.setTextSize(2, isTablet ? 10.5f : 10.0f);
        headerSubtitle.setPadding(0, dp(2), 0, 0);
        headerText.addView(headerSubtitle);
        header.addView(headerText, new LinearLayout.LayoutParams(0, -2, 1.0f));
        root.addView(header);
        View divider = new View(this.context);
        divider.setBackgroundColor(624795624);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, dp(1));
        dividerParams.setMargins(dp(17), 0, dp(17), 0);
        root.addView(divider, dividerParams);

        ScrollView scrollView = new ScrollView(this.context);
        scrollView.setFillViewport(false);
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.setScrollbarFadingEnabled(true);
        scrollView.setSmoothScrollingEnabled(true);
        // Mode 1 shows the over-scroll effect only when the content is long enough to scroll.
        scrollView.setOverScrollMode(1);
        LinearLayout content = new LinearLayout(this.context);
        content.setOrientation(1);
        content.setPadding(dp(12), dp(7), dp(12), dp(12));
        scrollView.addView(content, new FrameLayout.LayoutParams(-1, -2));
        float density = this.context.getResources().getDisplayMetrics().density;
        // Screen height in dp, clamped to at least 1.
        int screenHeightDp = Math.max(1, (int) (((float) this.context.getResources().getDisplayMetrics().heightPixels) / density));
        boolean isTablet2 = isTabletLayout();
        int maxDialogHeight = isTablet2 ? 460 : 320;
        // Available height is the screen minus 90dp (95dp on tablets), kept between 185 and 320dp
        // (230 and 460dp on tablets); a 700dp-tall phone screen gives 610, capped to 320.
        int availableHeight = Math.min(maxDialogHeight, Math.max(isTablet2 ? 230 : 185, screenHeightDp - (isTablet2 ? 95 : 90)));
        // Estimates 61dp per row (69dp on tablets) for the tracks plus the Auto row, caps the
        // total at the available height and never goes below 170dp; three tracks on a phone give 4
        // × 61 = 244dp, under the 320 cap.
        int listHeight = Math.max(170, Math.min(availableHeight, (list.size() + 1) * (isTablet2 ? 69 : 61)));
        // The scroll view gets that fixed height, so longer lists scroll inside the card instead
        // of growing the dialog.
        root.addView(scrollView, new LinearLayout.LayoutParams(-1, dp(listHeight)));

        DialogBuilder builder = new DialogBuilder(this.context, R.style.ProfessionalDialogTheme);

        AppDialog dialog = builder.setView(root).create();
        String autoTitle = chooseLocalized("تلقائي", "Auto");
        String autoSubtitle = chooseLocalized("يضبط الجودة حسب سرعة الاتصال واستقرار البث", "Adjusts quality to connection speed and stream stability");
        boolean isSelected = currentIndex == -1;
        // The Auto row is given the video renderer index and the dialog through OffClickListener;
        // its badge reads "AUTO".
        addQualityRow(content, autoTitle, autoSubtitle, "AUTO", isSelected, new OffClickListener(this, videoRendererIndex, dialog, 0));

        for (int k = 0; k < list.size(); k++) {
            TrackRef trackRef = (TrackRef) list.get(k);
            // The format is read again from the mapped info using the ref's three indices.
            Format format = mappedTrackInfo.getTrackGroups(trackRef.rendererIndex).get(trackRef.groupIndex).getFormat(trackRef.trackIndex);

            // Falls back to the height stored in the TrackRef when the format reports none; a
            // track with no height at all becomes "Quality N" with its 1-based row number.
            int height = format.height > 0 ? format.height : trackRef.height;
            String qualityTitle = height > 0 ? height + "p" : chooseLocalized("جودة ", "Quality ") + (k + 1);

            // The highest threshold met decides the badge: 2160 and up is 4K, 1080 FHD, 720 HD,
            // 360 SD and anything lower LOW, so a 719p track shows SD.
            String badgeText = height >= 2160 ? "4K" : (height >= 1080 ? "FHD" : (height >= 720 ? "HD" : (height >= 360 ? "SD" : "LOW")));

            int bitrate = format.bitrate;

            // Bits per second are shown as megabits with one decimal under Locale.US, so 2500000
            // becomes "2.5 Mbps"; a zero or unknown bitrate adds no text.
            String bitrateText = bitrate > 0 ? String.format(Locale.US, "%.1f Mbps", Double.valueOf(bitrate / 1E06)) : "";
            // The subtitle is the badge text alone, or the badge, a separator and the bitrate text
            // passed to CryptoUtils.concat.
            String qualitySubtitle = bitrateText.isEmpty() ? badgeText : CryptoUtils.concat(badgeText, "  •  ", bitrateText);
            boolean selected = k == currentIndex;

            addQualityRow(content, qualityTitle, qualitySubtitle, badgeText, selected, new TrackClickListener(this, trackRef, mappedTrackInfo, dialog, 1));
        }
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        // This dialog is shown and sized here instead of through showDialog, using a wider size
        // range and its own focus target.
        dialog.show();

        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
            float density2 = this.context.getResources().getDisplayMetrics().density;
            int screenWidthDp = Math.max(1, (int) (((float) this.context.getResources().getDisplayMetrics().widthPixels) / density2));
            int dialogWidthDp;
            if (isTabletLayout()) {
                // Tablet width is the screen minus 70dp, kept between 460 and 600dp; a 1000dp
                // screen gives 930, capped to 600.
                dialogWidthDp = Math.min(600, Math.max(460, screenWidthDp - 70));
            } else {
                // Phone width is 72% of the screen, kept between 300 and 430dp; a 400dp screen
                // gives 288, raised to 300.
                dialogWidthDp = Math.min(430, Math.max(300, (int) (((float) screenWidthDp) * 0.72f)));
            }
            dialogWindow.setLayout(dp(dialogWidthDp), -2);
            if (this.context instanceof Activity) {
                dialogWindow.getDecorView().setSystemUiVisibility(((Activity) this.context).getWindow().getDecorView().getSystemUiVisibility());
            }
        }

        if (content.getChildCount() > 0) {
            // Focus the currently selected row, or the first one if none is selected.
            View focusTarget = null;
            // Rows built by addQualityRow carry the same selected flag that draws their check
            // icon, so this loop lands on the current quality or on the Auto row.
            for (int i = 0; i < content.getChildCount(); i++) {
                View child = content.getChildAt(i);
                if (child != null && child.isSelected()) {
                    focusTarget = child;
                    break;
                }
            }

            if (focusTarget == null) {
                focusTarget = content.getChildAt(0);
            }

            Objects.requireNonNull(focusTarget);
            // The focus task is queued on the row, so it runs after show() has returned.
            focusTarget.post(new PostRunnable(focusTarget, 0));
        }
    }

    /**
     * Card style by priority: the third flag wins over the second (stroke 3dp versus 4dp), which
     * wins over the first, and with all false a plain dark card with a 1dp stroke is returned;
     * both row builders in this class pass only the first flag, so only the selected and plain
     * styles come from them.
     */
    public final GradientDrawable createCardBackground(boolean bl, boolean bl2, boolean bl3) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius((float)this.dp(14));
        if (bl3) {
            gradientDrawable.setColor(1547542504);
            gradientDrawable.setStroke(this.dp(3), -9058049);
            return gradientDrawable;
        }
        if (bl2) {
            gradientDrawable.setColor(977117160);
            gradientDrawable.setStroke(this.dp(4), -9058049);
            return gradientDrawable;
        }
        if (bl) {
            gradientDrawable.setColor(742236136);
            gradientDrawable.setStroke(this.dp(2), -12738584);
            return gradientDrawable;
        }
        gradientDrawable.setColor(-15262427);
        gradientDrawable.setStroke(this.dp(1), 2241357);
        return gradientDrawable;
    }

    /**
     * Builds the audio dialog's card: a vertical container laid out in the locale's direction,
     * holding a centred bold title and a thin divider; callers append their content after these
     * two children.
     */
    public final LinearLayout createSectionCard(String category) {
        LinearLayout linearLayout = new LinearLayout(this.context);
        linearLayout.setOrientation(1);
        linearLayout.setLayoutDirection(isArabicLocale() ? 1 : 0);
        linearLayout.setPadding(this.dp(4), this.dp(16), this.dp(4), this.dp(12));
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(-15657443);
        gradientDrawable.setCornerRadius((float)this.dp(24));
        gradientDrawable.setStroke(this.dp(1), 872415231);
        linearLayout.setBackground(gradientDrawable);
        TextView textView = new TextView(this.context);
        textView.setText(category);
        textView.setTextColor(-1);
        textView.setTextSize(2, 17.0f);
        textView.setTypeface(this.typeface, 1);
        textView.setGravity(17);
        textView.setPadding(this.dp(16), this.dp(4), this.dp(16), this.dp(14));
        textView.setLetterSpacing(0.02f);
        linearLayout.addView((View)textView);
        View view = new View(this.context);
        view.setBackgroundColor(872415231);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, this.dp(1));
        ((ViewGroup.MarginLayoutParams)layoutParams).setMargins(this.dp(20), 0, this.dp(20), this.dp(3));
        linearLayout.addView(view, (ViewGroup.LayoutParams)layoutParams);
        return linearLayout;
    }

    // DPAD_CENTER, ENTER, NUMPAD_ENTER, SPACE, BUTTON_A, BUTTON_SELECT
    public static boolean isSelectKey(int n) {
        return n == 23 || n == 66 || n == 160 || n == 62 || n == 96 || n == 109;
    }

}
