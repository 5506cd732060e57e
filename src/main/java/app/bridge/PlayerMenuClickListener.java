/*
 * One click listener class serves several player menu buttons, and the action number fixed in the
 * constructor picks what a click does. Action 0 builds a custom playback speed dialog. Actions 1
 * and 2 lock or unlock the player, action 3 hands the stream to a specific external app or offers
 * to download it, and action 4 opens the system cast settings. Actions 5 to 7 open video quality,
 * picture-in-picture or audio track handling, and any other value builds a subtitle picker from
 * the track selector's mapped tracks. Each dialog row gets its own listener that receives the
 * dialog, so the row can act on the choice and close it.
 */
package app.bridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;

import com.fx.player.media.Media3h;
import com.fx.player.media.Media3pAct;
import com.fx.player.media.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public final class PlayerMenuClickListener implements View.OnClickListener {
    public final int action;
    public final Media3h player;

    @Override
    public final void onClick(View view) {
        Media3h media3h = player;
        switch (action) {
            case 0:
                Media3h media3h2 = player;
                Activity activity = media3h2.activity;
                // A dialog must not be shown on an activity that is finishing or destroyed, so the
                // click is ignored in that case.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

                final float[] speeds = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
                final String[] labels = {"", "", "", "", "", ""};

                // Falls back to 1.0 when there is no player or when reading the playback
                // parameters throws, so the row for normal speed is then marked as selected.
                float currentSpeed = 1.0f;
                try {
                    if (media3h2.player != null) {
                        currentSpeed = media3h2.player.getPlaybackParameters().speed;
                    }
                } catch (Exception ignored) {
                }

                String languageCode = Locale.getDefault().getLanguage().toLowerCase(Locale.US);
                boolean isArabic = languageCode.startsWith("");

                String dialogTitle = isArabic ? "" : "Playback speed";
                // The root layout gets the rounded dark gradient as its background. The dialog
                // window is made transparent further down so only these rounded corners show.
                LinearLayout mainLayout = new LinearLayout(activity);
                mainLayout.setOrientation(LinearLayout.VERTICAL);
                mainLayout.setPadding(AppContextHolder.dpToPx(4.0f), AppContextHolder.dpToPx(16.0f), AppContextHolder.dpToPx(4.0f), AppContextHolder.dpToPx(12.0f));

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(0xFF11161D);
                gradientDrawable.setCornerRadius(AppContextHolder.dpToPx(24.0f));
                gradientDrawable.setStroke(AppContextHolder.dpToPx(1.0f), 0x33FFFFFF);
                mainLayout.setBackground(gradientDrawable);

                TextView titleView = new TextView(activity);
                titleView.setText(dialogTitle);
                titleView.setTextColor(0xFFF0F4FF);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
                titleView.setTypeface(Typeface.DEFAULT_BOLD);
                titleView.setGravity(17);
                titleView.setPadding(AppContextHolder.dpToPx(16.0f), AppContextHolder.dpToPx(4.0f), AppContextHolder.dpToPx(16.0f), AppContextHolder.dpToPx(14.0f));
                titleView.setLetterSpacing(0.02f);
                mainLayout.addView(titleView);

                View divider = new View(activity);
                divider.setBackgroundColor(0x33FFFFFF);
                LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, AppContextHolder.dpToPx(1.0f));
                dividerParams.setMargins(AppContextHolder.dpToPx(20.0f), 0, AppContextHolder.dpToPx(20.0f), AppContextHolder.dpToPx(3.0f));
                mainLayout.addView(divider, dividerParams);

                ScrollView scrollView = new ScrollView(activity);
                scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);

                LinearLayout listContainer = new LinearLayout(activity);
                listContainer.setOrientation(LinearLayout.VERTICAL);
                listContainer.setPadding(AppContextHolder.dpToPx(10.0f), AppContextHolder.dpToPx(4.0f), AppContextHolder.dpToPx(10.0f), AppContextHolder.dpToPx(4.0f));

                // The dialog is created before the rows are built, because every row's click
                // listener is handed this dialog instance.
                Dialog2 speedDialog = new DialogBuilder(activity, R.style.ProfessionalDialogTheme).setView(mainLayout).create();

                for (int i = 0; i < speeds.length; i++) {
                    final float speed = speeds[i];
                    // Floats are compared with a 0.01 tolerance rather than equality. For example,
                    // a reported speed of 1.2500001 still marks the 1.25 row as selected.
                    final boolean isSelected = Math.abs(currentSpeed - speed) < 0.01f;
                    final String speedLabel = labels[i];
                    // Only the 1.0 row gets a second line of text, and every other row has an
                    // empty description, so no description view is added for it.
                    final String speedDescription = speed == 1.0f ? (isArabic ? "\u0627\u0644\u0633\u0631\u0639\u0629 \u0627\u0644\u0627\u0641\u062a\u0631\u0627\u0636\u064a\u0629" : "Default speed") : "";

                    LinearLayout speedRow = new LinearLayout(activity);
                    speedRow.setOrientation(LinearLayout.HORIZONTAL);
                    speedRow.setGravity(Gravity.CENTER_VERTICAL);
                    speedRow.setPadding(AppContextHolder.dpToPx(14.0f), AppContextHolder.dpToPx(12.0f), AppContextHolder.dpToPx(14.0f), AppContextHolder.dpToPx(12.0f));
                    speedRow.setFocusable(true);
                    speedRow.setClickable(true);
                    speedRow.setFocusableInTouchMode(false);
                    // The row background reflects whether this speed is the current one.
                    speedRow.setBackground(Media3h.createButtonBackground(isSelected, false, false));

                    LinearLayout rowText = new LinearLayout(activity);
                    rowText.setOrientation(LinearLayout.VERTICAL);

                    TextView speedLabelText = new TextView(activity);
                    speedLabelText.setText(speedLabel);
                    speedLabelText.setTextColor(0xFFFFFFFF);
                    speedLabelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
                    speedLabelText.setTypeface(Typeface.DEFAULT, isSelected ? Typeface.BOLD : Typeface.NORMAL);
                    rowText.addView(speedLabelText);

                    // Stays null for rows without a description, and it is passed as null to the
                    // focus listener in that case.
                    TextView descriptionText = null;
                    if (!TextUtils.isEmpty(speedDescription)) {
                        descriptionText = new TextView(activity);
                        descriptionText.setText(speedDescription);
                        descriptionText.setTextColor(isSelected ? 0xFF57B5F5 : 0xFF929BA7);
                        descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0f);
                        descriptionText.setPadding(0, AppContextHolder.dpToPx(2.0f), 0, 0);
                        rowText.addView(descriptionText);
                    }

                    // Zero width with weight 1 lets the text column take all the free space, which
                    // pushes the check icon to the end of the row.
                    speedRow.addView(rowText, new LinearLayout.LayoutParams(0, -2, 1.0f));

                    // Only the row matching the current speed shows the check icon.
                    if (isSelected) {
                        ImageView checkIcon = new ImageView(activity);
                        checkIcon.setImageResource(R.drawable.ic_check_24);
                        checkIcon.setColorFilter(0xFF3D9FE8);
                        speedRow.addView(checkIcon, new LinearLayout.LayoutParams(AppContextHolder.dpToPx(22.0f), AppContextHolder.dpToPx(22.0f)));
                    }

                    // The click listener captures this row's speed and the shared dialog, so
                    // picking a row can apply that speed and close the dialog.
                    speedRow.setOnClickListener(new PlaybackSpeedClickListener(media3h2, speed, speedDialog, 1));

                    final TextView finalSpeedTitle = speedLabelText;
                    final TextView finalSpeedDesc = descriptionText;

                    // The focus listener gets the row's title and description views and its
                    // selected state, so it can restyle them when focus moves.
                    speedRow.setOnFocusChangeListener(new FocusListener(media3h2, isSelected, finalSpeedTitle, finalSpeedDesc, 1));

                    speedRow.setOnKeyListener(new KeyListener(1, media3h2, isSelected));

                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                    rowParams.bottomMargin = AppContextHolder.dpToPx(5.0f);
                    listContainer.addView(speedRow, rowParams);
                }

                scrollView.addView(listContainer);
                mainLayout.addView(scrollView);

                speedDialog.setOnDismissListener(new DismissListener(media3h2, 2));

                // The transparent window background stops the default dialog frame from showing
                // around the rounded gradient.
                if (speedDialog.getWindow() != null) {
                    speedDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                }

                speedDialog.show();

                // After show, the activity's system UI visibility flags are copied onto the
                // dialog's decor view, so the dialog keeps the same system bar state as the player
                // screen.
                if (speedDialog.getWindow() != null) {
                    int systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
                    speedDialog.getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
                }

                // A runnable is posted to the first row, not the checked one, so it runs only
                // after the dialog has been laid out.
                if (listContainer.getChildCount() > 0) {
                    View selectedChild = listContainer.getChildAt(0);
                    Objects.requireNonNull(selectedChild);
                    selectedChild.post(new PostRunnable(selectedChild, 0));
                }
                return;
            case 1:
                media3h.setLocked(true);
                return;
            case 2:
                media3h.setLocked(false);
                return;
            case 3:
                // getPackageInfo throws NameNotFoundException when the target package is not
                // installed. In that case a non-cancelable prompt offers the download, and nothing
                // is launched.
                Media3pAct act = media3h.activity;
                PackageManager packageManager = act.getPackageManager();
                try {
                    packageManager.getPackageInfo("com.instantbits.cast.webvideo", 1);
                } catch (PackageManager.NameNotFoundException unused) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(act);
                    builder.setTitle("Import");
                    builder.setMessage("Do you want to download the webcast application?");
                    builder.setPositiveButton("Download", new DownloadClickListener(media3h, 2));
                    builder.setNegativeButton("Close", new CancelListener(1));
                    builder.setCancelable(false);
                    builder.create().show();
                    return;
                }
                String stringExtra = act.getIntent().getStringExtra(StringTable.get(0));
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(stringExtra), "video/*");
                intent.setPackage("com.instantbits.cast.webvideo");
                act.startActivity(intent);
                return;
            case 4:
                // The getClass() call fails fast with NullPointerException if the player helper is
                // null. The cast settings screen is then started with request code 0.
                media3h.getClass();
                Intent intent2 = new Intent("android.settings.CAST_SETTINGS");
                media3h.activity.startActivityForResult(intent2, 0);
                return;
            case 5:
                // The quality dialog opens only when the track helper exists, and otherwise the
                // click does nothing.
                TrackSelectionMenu trackSelectionMenu = media3h.playerHelper;
                if (trackSelectionMenu != null) {
                    trackSelectionMenu.showVideoQualityDialog();
                }
                return;
            case 6:
                media3h.enterPictureInPicture();
                return;
            case 7:
                media3h.playerHelper.showAudioTrackDialog();
                return;
            default:
                TrackSelectionMenu menu = media3h.playerHelper;
                // Without a player the subtitle menu is not built and the click has no effect.
                if (menu.player != null) {
                    DefaultTrackSelector defaultTrackSelector = menu.trackSelector;
                    MappingTrackSelector.MappedTrackInfo mappedTrackInfo = defaultTrackSelector.getCurrentMappedTrackInfo();
                    Context context = menu.context;
                    // Track info is null until the selector has mapped tracks, so the user gets a
                    // short toast instead of an empty menu.
                    if (mappedTrackInfo == null) {
                        Toast.makeText(context, TrackSelectionMenu.chooseLocalized("\u0645\u0639\u0644\u0648\u0645\u0627\u062a \u0627\u0644\u062a\u0631\u062c\u0645\u0629 \u063a\u064a\u0631 \u062c\u0627\u0647\u0632\u0629", "Subtitle information is not ready"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ArrayList<TrackRef> trackRefs = new ArrayList<>();
                    ArrayList<String> trackLabels = new ArrayList<>();
                    int textRendererIndex = -1;
                    // Every text renderer is scanned. textRendererIndex keeps the last text
                    // renderer found, and that renderer alone is used for reading and changing the
                    // disabled state and override.
                    for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
                        if (mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_TEXT) {
                            textRendererIndex = rendererIndex;
                            for (int groupIndex = 0; groupIndex < mappedTrackInfo.getTrackGroups(rendererIndex).length; groupIndex++) {
                                TrackGroup trackGroup = mappedTrackInfo.getTrackGroups(rendererIndex).get(groupIndex);
                                for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                                    Format format = trackGroup.getFormat(trackIndex);
                                    String language = format.language;
                                    // A track's own label wins. Otherwise the language tag is
                                    // shown as its name in that same language, for example "fr"
                                    // becomes "français".
                                    String label = TextUtils.isEmpty(format.label) ? "" : format.label.trim();
                                    if (label.isEmpty() && !TextUtils.isEmpty(language) && !"".equalsIgnoreCase(language)) {
                                        Locale forLanguageTag = Locale.forLanguageTag(language);
                                        label = forLanguageTag.getDisplayLanguage(forLanguageTag);
                                    }
                                    // The fallback number is the track's 1-based position among
                                    // all collected tracks. For example, an unnamed third track is
                                    // numbered 3 even if the first two had labels.
                                    if (label.isEmpty()) {
                                        label = TrackSelectionMenu.chooseLocalized("", "Subtitle ") + (trackRefs.size() + 1);
                                    }
                                    trackLabels.add(label);
                                    // trackLabels and trackRefs are filled in step, so the same
                                    // index refers to the same track in both lists.
                                    trackRefs.add(new TrackRef(rendererIndex, groupIndex, trackIndex, 0, 0));
                                }
                            }
                        }
                    }
                    // When no text tracks exist, a toast is shown and no dialog opens.
                    if (trackRefs.isEmpty()) {
                        Toast.makeText(context, TrackSelectionMenu.chooseLocalized("\u0644\u0627 \u062a\u0648\u062c\u062f \u062a\u0631\u062c\u0645\u0627\u062a \u0645\u062a\u0627\u062d\u0629", "No subtitles available"), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    DefaultTrackSelector.Parameters currentParameters = defaultTrackSelector.getParameters();
                    boolean isTextDisabled = false;
                    int selectedTrackIndex = -1;
                    // The dialog state comes from the selector parameters: whether the text
                    // renderer is disabled, and which track an override pins. The override is
                    // matched to a collected track by group index and its first track index.
                    if (textRendererIndex != -1) {
                        isTextDisabled = currentParameters.getRendererDisabled(textRendererIndex);
                        DefaultTrackSelector.SelectionOverride selectionOverride = currentParameters.getSelectionOverride(textRendererIndex, mappedTrackInfo.getTrackGroups(textRendererIndex));
                        if (selectionOverride != null) {
                            for (int refIndex = 0; refIndex < trackRefs.size(); refIndex++) {
                                TrackRef trackRef = trackRefs.get(refIndex);
                                if (selectionOverride.groupIndex == trackRef.groupIndex && selectionOverride.tracks.length > 0 && selectionOverride.tracks[0] == trackRef.trackIndex) {
                                    selectedTrackIndex = refIndex;
                                    break;
                                }
                            }
                        }
                    }
                    ViewGroup card = menu.createSectionCard(TrackSelectionMenu.chooseLocalized("", "Subtitles"));
                    ScrollView subtitleScroll = new ScrollView(context);
                    LinearLayout contentContainer = new LinearLayout(context);
                    contentContainer.setOrientation(LinearLayout.VERTICAL);
                    contentContainer.setPadding(menu.dp(10), menu.dp(4), menu.dp(10), menu.dp(4));
                    Dialog2 subtitleDialog = new DialogBuilder(context, R.style.ProfessionalDialogTheme).setView(card).create();
                    // Exactly one of the off, auto and track rows can be checked. Off is checked
                    // when the renderer is disabled, and auto when it is enabled with no matching
                    // override.
                    menu.addOptionRow(contentContainer, TrackSelectionMenu.chooseLocalized("\u0625\u064a\u0642\u0627\u0641 \u0627\u0644\u062a\u0631\u062c\u0645\u0629", "Subtitles off"), "", isTextDisabled, new OffClickListener(menu, textRendererIndex, subtitleDialog, 1));
                    menu.addOptionRow(contentContainer, TrackSelectionMenu.chooseLocalized("", "Auto"), TrackSelectionMenu.chooseLocalized("\u0627\u062e\u062a\u064a\u0627\u0631 \u0627\u0644\u062a\u0631\u062c\u0645\u0629 \u0627\u0644\u0627\u0641\u062a\u0631\u0627\u0636\u064a\u0629", "Use the default subtitle track"), !isTextDisabled && selectedTrackIndex == -1, new OffClickListener(menu, textRendererIndex, subtitleDialog, 2));
                    // Each track row gets its own TrackRef and the mapped track info, so its
                    // listener can set an override for exactly that track.
                    for (int trackIndex = 0; trackIndex < trackRefs.size(); trackIndex++) {
                        TrackRef trackRef = trackRefs.get(trackIndex);
                        menu.addOptionRow(contentContainer, trackLabels.get(trackIndex), "", !isTextDisabled && trackIndex == selectedTrackIndex, new TrackClickListener(menu, trackRef, mappedTrackInfo, subtitleDialog, 0));
                    }
                    subtitleScroll.addView(contentContainer);
                    card.addView(subtitleScroll);
                    // The card and the dialog were set up before the rows were added, and showing
                    // the dialog is left to the menu helper together with the row container.
                    menu.showDialog(subtitleDialog, contentContainer);
                    return;
                }
                return;
        }
    }

    /**
     * The action number is fixed for the listener's whole life, and values above 7 fall through to
     * the subtitle menu.
     */
    public PlayerMenuClickListener(Media3h media3h, int i) {
        this.action = i;
        this.player = media3h;
    }
}
