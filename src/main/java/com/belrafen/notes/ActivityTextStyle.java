/*
 * Lets the user edit a text style and hands it back to the caller as a pipe-separated string. The
 * style covers font, size offset, color id, alignment, bold, italic and underline. onCreate reads
 * the incoming style from the intent extras or from saved state, then initViews finds the views
 * and setupListeners wires them. onResume lays out the 40-position size slider after short delays,
 * once the views have sizes. The controls write into shared fields of the activity and refresh the
 * sample text, while FontAdapter and the background FontPreviewTask load typefaces for list cells
 * and for the sample. On OK the fields are compared with the original snapshot: an unchanged style
 * ends with RESULT_CANCELED, and a changed one ends with RESULT_OK plus the "textStyle" and
 * "section" extras, after a confirmation dialog when requested.
 */
package com.belrafen.notes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.belrafen.notes.model.NoteColors;
import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.NoteUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * onConfirm handles the results of ColorPickerDialog, ConfirmDialog and OptionsDialog, telling
 * them apart by their exact class.
 */
public class ActivityTextStyle extends BaseActivity
    implements
        ColorPickerDialog.ColorPickListener,
        ConfirmDialog.OnConfirmListener,
        OptionsDialog.OptionsDialogListener {

  /**
   * Kept so anonymous listeners and the nested adapter can reach the activity without qualifying
   * this.
   */
  ActivityTextStyle activity = this;
  RecyclerView fontsList;
  FontAdapter fontAdapter;
  /**
   * Created lazily by getFontHandler and released in onDestroy; null means no font download thread
   * has been started.
   */
  Handler fontHandler = null;

  TextView headerTitle;

  View okButton, cancelButton, colorButton, uncollapseButton;
  View textAlignRow;
  View boldLabel, italicLabel;
  TextView sampleText, textAlignOption;
  TextView underlineLabel;
  CheckBox boldCheckbox, italicCheckbox, underlineCheckbox;
  View sliderView;
  /**
   * selectedFontView is the select button of the cell currently marked as chosen, so a new choice
   * can deactivate it.
   */
  View barOffView, sliderMinButton, sliderMinView, zeroLabel, selectedFontView;

  AppBarLayout appBarLayout;
  /**
   * Underlined copy of the sample text, built on first need and then reused by the underline
   * toggle.
   */
  SpannableString styledSample;
  /**
   * sliderStep is the pixel distance between two of the 40 slider positions, and 0 means the bar
   * has not been measured yet, which the touch listeners check first. Example: a usable width of
   * 390 px gives a step of 390 / 39 = 10 px.
   */
  float sliderStep = 0.0F, sliderWidth;
  String originalFont = "", selectedFont = "";
  /**
   * Slider position 10 stands for a size offset of 0, so the style string carries sliderPos - 10.
   * The original* fields snapshot the incoming style so finishWithResult can tell whether anything
   * changed.
   */
  int sliderPos = 10, originalSize = 10, originalColor = 0, colorId = 0, originalTextAlign;
  int textAlignValue = View.TEXT_ALIGNMENT_VIEW_START, boldValue = 0, originalBold = 0, italicValue = 0, originalItalic = 0;
  boolean boldChecked = false, italicChecked = false;

  /**
   * Parallel resource arrays: textAlignCodes[i] is the alignment constant for the label
   * textAlignLabels[i], and the options dialog returns an index into both.
   */
  int[] textAlignCodes;
  String[] textAlignLabels;

  /**
   * Set when the caller passes a requireConfirm extra; OK then asks for confirmation before
   * finishing.
   */
  boolean requireConfirm = false;
  /**
   * Read from the caller and handed back unchanged with the result.
   */
  int section = 0;
  int underlineValue = 0, originalUnderline = 0;
  boolean underlineChecked = false;

  /**
   * Looks up the views of the inflated body and attaches the adapter and header listeners. It must
   * run after the body stub is inflated in onCreate and before setupListeners, which uses the
   * references set here.
   */
  private void initViews() {

    headerTitle = findViewById(R.id.headerTitle);
    // Font list and its adapter
    fontsList = findViewById(R.id.fonts_list);
    // The adapter reads selectedFont while binding, and onCreate has already restored it from the
    // intent or saved state by the time this runs.
    fontAdapter = new FontAdapter(this);
    fontsList.setAdapter(fontAdapter);

    okButton = findViewById(R.id.button_ok);
    cancelButton = findViewById(R.id.button_cancel);
    sampleText = findViewById(R.id.sample_text);

    sliderView = findViewById(R.id.slider);

    // The thumb is placed by leftMargin and measured from the bar's left edge, so the slider is
    // forced left-to-right to keep that math valid in right-to-left locales.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      sliderView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    }

    barOffView = sliderView.findViewById(R.id.bar_off);
    sliderMinView = sliderView.findViewById(R.id.slider_min);
    sliderMinButton = sliderView.findViewById(R.id.slider_min_button);
    zeroLabel = findViewById(R.id.label_zero);
    colorButton = findViewById(R.id.color);
    uncollapseButton = findViewById(R.id.uncollapse);

    this.appBarLayout = findViewById(R.id.collapsible_header);

    appBarLayout.addOnOffsetChangedListener(
        new AppBarLayout.OnOffsetChangedListener() {
          // Example: with a scroll range of 200 and an offset of -120, 80 px of range remain,
          // which is under half (100), so the uncollapse button replaces the color button.
          @Override
          public void onOffsetChanged(AppBarLayout appbarLayout, int verticalOffset) {
            // Get total scroll so we can compare how far up the user has scrolled
            int totalScrollRange = appbarLayout.getTotalScrollRange();
            // If less than half of the scroll range is left, show the uncollapse button
            if (totalScrollRange - Math.abs(verticalOffset) < (totalScrollRange / (float) 2.0)) {
              uncollapseButton.setVisibility(View.VISIBLE);
              colorButton.setVisibility(View.GONE); //hides the color button if collapsed appbar
            } else {
              uncollapseButton.setVisibility(View.GONE);
              colorButton.setVisibility(View.VISIBLE);
            }
          }
        });
    // Swaps the buttons back at once instead of waiting for the offset callback to run during the
    // expand animation.
    uncollapseButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            appBarLayout.setExpanded(true, true);
            uncollapseButton.setVisibility(View.GONE);
            colorButton.setVisibility(View.VISIBLE);
          }
        });
    // Text alignment
    textAlignRow = findViewById(R.id.text_align);

    // Text alignment requires API level 17
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
      // Only API 16 exactly hides the row; textAlignOption then stays null, which is why
      // updateTextAlign repeats an API check before touching it.
      textAlignRow.setVisibility(View.GONE);
    } else {
      textAlignOption = findViewById(R.id.text_align_option);
      textAlignOption.setTextColor(
          AppPreferences.resolveColorAttr(activity, R.attr.themeColorAccent));
    }

    // Font style UI references
    boldCheckbox = findViewById(R.id.bold_checkbox);
    boldLabel = findViewById(R.id.bold_text);
    italicCheckbox = findViewById(R.id.italic_checkbox);
    italicLabel = findViewById(R.id.italic_text);
    underlineCheckbox = findViewById(R.id.underline_checkbox);
    underlineLabel = findViewById(R.id.underline_text);
  }

  // Background handler for font requests
  private android.os.Handler getFontHandler() {
    // Starts one HandlerThread named "fonts" on first use and keeps its handler, so every font
    // download request shares that thread until onDestroy quits its looper.
    if (fontHandler == null) {
      HandlerThread handlerThread = new HandlerThread("fonts");
      handlerThread.start();
      fontHandler = new Handler(handlerThread.getLooper());
    }
    return fontHandler;
  }

  /**
   * Compares every edited field with the original snapshot and sets the activity result before
   * finishing. sliderPos and originalSize are both in slider units, so no conversion is needed for
   * the comparison.
   */
  private void finishWithResult() {
    // Converts the slider position back to the signed offset the style string carries. Example:
    // position 13 gives 3, and position 1 gives -9.
    int fontSize = sliderPos - 10;
    if (selectedFont.equals(originalFont)
        && sliderPos == originalSize
        && colorId == originalColor
        && textAlignValue == originalTextAlign
        && boldValue == originalBold
        && italicValue == originalItalic
        && underlineValue == originalUnderline) {
      // No changes
      activity.setResult(RESULT_CANCELED, null);
    } else {
      Intent data = new Intent();
      // Field order must match what onCreate parses: font, size offset, color id, alignment, bold,
      // italic, underline. Example: font A at position 13, color 2, view-start alignment and bold
      // only gives A|3|2|5|1|0|0, with 5 being View.TEXT_ALIGNMENT_VIEW_START.
      String style =
          selectedFont
              + "|"
              + fontSize
              + "|"
              + colorId
              + "|"
              + textAlignValue
              + "|"
              + boldValue
              + "|"
              + italicValue
              + "|"
              + underlineValue;
      data.putExtra("textStyle", style);
      // The section read from the caller goes back with the style.
      data.putExtra("section", section);
      activity.setResult(RESULT_OK, data);
    }
    finish();
  }

  /**
   * Moves the thumb to the margin for the current sliderPos and resizes the sample. While
   * sliderStep is still 0, every position lands at margin 0 until the bar is measured.
   */
  private void updateSliderPosition() {
    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) sliderMinView.getLayoutParams();
    layoutParams.leftMargin = (int) ((sliderPos - 1) * sliderStep);
    sliderMinView.setLayoutParams(layoutParams);
    applyFontSize(sliderPos);
  }

  /**
   * Installs the thumb drag listener and the bar tap listener. It then measures the bar after 100
   * ms and checks the thumb again 300 ms later, since the bar may have no width yet. It is called
   * from onResume each time, so the old drag listener is cleared first.
   */
  private void setupSlider() {
    // Reset the drag listener
    sliderMinButton.setOnTouchListener(null);

    View.OnTouchListener sliderDragListener =
        new View.OnTouchListener() {
          // downX and downY hold the touch-down point in the thumb's coordinates; lastPosX is the
          // x of the last handled move and is used to drop jumps.
          float downX, downY, lastPosX = 0;

          @Override
          public boolean onTouch(View v, MotionEvent event) {

            // Measures lazily when a touch arrives before the delayed measurement: the usable
            // width is the bar width minus dp12Px, split into 39 steps between 40 positions.
            if (sliderStep == 0) {
              // Measure slider width if unknown
              sliderWidth = barOffView.getRight() - barOffView.getLeft() - AppPreferences.dp12Px;
              sliderStep = sliderWidth / (40f - 1);
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
              downX = event.getX();
              downY = event.getY();
              lastPosX = downX;

            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

              // deltaX is how far the finger now sits left of the down point, so subtracting it
              // from the thumb's x gives the new margin.
              float deltaX = downX - event.getX();
              float moveX = Math.abs(Math.abs(downX) - Math.abs(event.getX()));
              float moveY = Math.abs(Math.abs(downY) - Math.abs(event.getY()));
              // don't hijack the scroll view if moving vertically
              if (moveY > 10 && moveY > moveX) {
                // Returning false leaves the event unconsumed when the gesture is mostly vertical,
                // meaning more than 10 px and more than the horizontal travel.
                return false;
              }

              // Horizontal travel of 3 px or less from the down point does nothing.
              if (moveX > 3) {
                // A jump of more than two steps since the last handled move is skipped, but
                // lastPosX still advances to the new x below.
                if (Math.abs(Math.abs(lastPosX) - Math.abs(event.getX()))
                    > sliderStep * (float) 2) {
                  // Moved too fast
                } else {
                  ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) sliderMinView.getLayoutParams();

                  // The margin is clamped to 0..sliderWidth, which keeps the position within
                  // 1..40, since sliderWidth / sliderStep is 39.
                  int targetMargin = (int) (v.getX() - deltaX);
                  if (targetMargin < 0) {
                    targetMargin = 0;
                  } else if (targetMargin > sliderWidth) {
                    targetMargin = (int) sliderWidth;
                  }
                  // updating textsize slider pos
                  sliderPos = Math.abs(Math.round(targetMargin / sliderStep)) + 1;

                  // Snaps the thumb to the nearest position's margin. Example: with a 10 px step,
                  // a target of 123 px rounds to 12, giving position 13, margin 120 and a size
                  // offset of 3.
                  layoutParams.leftMargin = (int) ((sliderPos - 1) * sliderStep);
                  sliderMinView.setLayoutParams(layoutParams);

                  applyFontSize(sliderPos);
                }
                lastPosX = event.getX();
              }
            }
            // Down events are consumed so that the following move events reach this listener.
            return true;
          }
        };

    sliderMinButton.setOnTouchListener(sliderDragListener);
    // Move the slider to the position tapped on the bar
    View.OnTouchListener barTapListener =
        new View.OnTouchListener() {

          // Starts far off-screen so the first release always counts as a move of more than 3 px.
          float lastPosX = -1E9F;
          float downX, downY;

          @Override
          public boolean onTouch(View v, MotionEvent event) {

            if (sliderStep == 0) {
              // Measure slider width if unknown
              sliderWidth =
                  barOffView.getRight() - barOffView.getLeft() - AppPreferences.dp12Px;
              sliderStep = sliderWidth / (40f - 1);
            }
            // act according to event
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
              // Only the down point is recorded here; the thumb moves when the touch ends.
              downX = event.getX();
              downY = event.getY();

            } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL
                || event.getAction() == MotionEvent.ACTION_POINTER_UP
                || event.getAction() == MotionEvent.ACTION_POINTER_2_UP) {
              // Moving slider
              float moveX = Math.abs(Math.abs(lastPosX) - Math.abs(event.getX()));

              float moveY = Math.abs(Math.abs(downY) - Math.abs(event.getY()));
              // Let the parent scroll when moving vertically
              if (moveY > 10 && moveY > moveX) {
                return false;
              }

              // A release within 3 px of the previously handled release's x is ignored, since
              // moveX is measured from lastPosX rather than from the down point.
              if (moveX > 3) {

                ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) sliderMinView.getLayoutParams();

                // The bar's left edge plus the down x gives the tapped spot in the parent's
                // coordinates, which is then clamped and snapped to a position as a drag is.
                int targetMargin = (int) (v.getLeft() + downX);
                if (targetMargin < 0) {
                  targetMargin = 0;
                } else if (targetMargin > sliderWidth) {
                  targetMargin = (int) sliderWidth;
                }// find the fontsize
                sliderPos = Math.abs(Math.round(targetMargin / sliderStep)) + 1;

                layoutParams.leftMargin = (int) ((sliderPos - 1) * sliderStep);
                sliderMinView.setLayoutParams(layoutParams);

                applyFontSize(sliderPos);

                lastPosX = event.getX();
              }
            }
            return true;
          }
        };

    barOffView.setOnTouchListener(barTapListener);
    // Update slider size and position after layout change

    new Handler()
        .postDelayed(
            new Runnable() {
              // First pass after 100 ms: measure the bar, place the thumb, and schedule a second
              // check.
              @Override
              public void run() {
                sliderWidth =
                    barOffView.getRight() - barOffView.getLeft() - AppPreferences.dp12Px;
                sliderStep = sliderWidth / (40f - 1);

                ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) sliderMinView.getLayoutParams();
                layoutParams.leftMargin = (int) ((sliderPos - 1) * sliderStep);
                sliderMinView.setLayoutParams(layoutParams);

                new Handler()
                    .postDelayed(
                        new Runnable() {
                          @Override
                          public void run() {
                            // Verify again if the seeker is not where it should be
                            ViewGroup.MarginLayoutParams layoutParams =
                                (ViewGroup.MarginLayoutParams) sliderMinView.getLayoutParams();
                            // The thumb counts as placed when the step is known and the margin
                            // equals the expected one. A zero margin is accepted only at position
                            // 1. Otherwise the bar is measured again.
                            if (sliderStep != 0
                                && (sliderPos <= 1 || layoutParams.leftMargin != 0)
                                && layoutParams.leftMargin
                                    == (int) ((sliderPos - 1) * sliderStep)) {
                              // Already in place
                              return;
                            }
                            // Measure the slider width again
                            sliderWidth =
                                barOffView.getRight()
                                    - barOffView.getLeft()
                                    - AppPreferences.dp12Px;

                            sliderStep = sliderWidth / (40f - 1);

                            layoutParams.leftMargin = (int) ((sliderPos - 1) * sliderStep);
                            sliderMinView.setLayoutParams(layoutParams);

                            // Sets the same margin again and also reapplies the text size for
                            // sliderPos.
                            updateSliderPosition();
                          }
                        },
                        300);

                // Runs before the 300 ms check fires, so that check sees the margin set here.
                updateSliderPosition();
              }
            },
            100);
  }

  /**
   * Applies the alignment to the sample and names it in the row. Any value other than center or
   * view-end is labelled as start.
   */
  @SuppressLint("WrongConstant")
  private void updateTextAlign() {
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
      sampleText.setTextAlignment(textAlignValue);

      if (textAlignValue == View.TEXT_ALIGNMENT_CENTER) {
        textAlignOption.setText(R.string.text_align_center);

      } else if (textAlignValue == View.TEXT_ALIGNMENT_VIEW_END) {
        textAlignOption.setText(R.string.text_align_end);

      } else {
        textAlignOption.setText(R.string.text_align_start);
      }
    }
  }

  /**
   * Looks up the color for colorId and paints both the color button's swatch and the sample text
   * with it.
   */
  private void updateColor() {
    int color = NoteColors.getNamedColor(colorId);

    GradientDrawable drawable = ((GradientDrawable) colorButton.getBackground().getCurrent());
    // mutate gives this button its own drawable state, so changing its color does not alter other
    // views that share the same background drawable.
    drawable = (GradientDrawable) drawable.mutate();
    drawable.setColor(color);
    // The swatch outline is one dp wide, in the color for id 0.
    drawable.setStroke(AppPreferences.dp1Px, NoteColors.getNamedColor(0));

    sampleText.setTextColor(color);
  }

  /**
   * Starts a preview task with no cell, so its result goes to the sample text. With no font
   * selected, the sample keeps its current typeface.
   */
  private void loadPreviewFont() {
    if (!selectedFont.isEmpty()) {
      new FontPreviewTask(this, null, selectedFont).execute();
    }
  }

  /**
   * Pushes the restored state into the sample and the controls, then attaches click handlers. It
   * relies on initViews having set the view references.
   */
  private void setupListeners() {
    if (headerTitle != null) {
      headerTitle.setText(R.string.text_style);
    }
    // Load font preview
    loadPreviewFont();
    // Resize sample text
    applyFontSize(sliderPos);
    // Set color of text
    updateColor();
    // Set text alignment
    updateTextAlign();
    // Labels
    zeroLabel.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Position 10 is a size offset of 0, so tapping the zero label resets the size.
            sliderPos = 10;
            updateSliderPosition();
          }
        });

    // Color picker
    colorButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            try {
              ColorPickerDialog colorPickerPopup = new ColorPickerDialog();
              colorPickerPopup.setCancelable(true);
              colorPickerPopup.setSelectedColorId(colorId);
              colorPickerPopup.show(
                  getSupportFragmentManager(), "DialogColorPicker");
            } catch (IllegalStateException e) {
              // Happens when attempting to show the dialog after the
              // onSaveInstanceState method.
            }
          }
        });
    // text align option
    textAlignLabels = getResources().getStringArray(R.array.text_align_labels);
    // Read once here, for both the dialog and onConfirm, which indexes textAlignCodes with the
    // chosen option.
    textAlignCodes = getResources().getIntArray(R.array.text_align_codes);
    textAlignRow.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {

            try {
              OptionsDialog optionsPopup = new OptionsDialog();
              optionsPopup.setTitle(R.string.text_align);
              optionsPopup.setLabels(textAlignLabels);
              // Key 58 marks this dialog so onConfirm can tell that its result is a text
              // alignment.
              optionsPopup.setOptionKey(58);
              int selected = 0;
              // Finds the index of the current alignment; if no code matches, selected ends equal
              // to the array length.
              while (selected < textAlignCodes.length
                  && textAlignValue != textAlignCodes[selected]) {
                selected++;
              }
              optionsPopup.setOptionValue(selected);
              optionsPopup.setCancelable(true);
              optionsPopup.show(
                  getSupportFragmentManager(), "DialogOptions");
            } catch (IllegalStateException e) {
              // Happens when attempting to show the dialog after the
              // onSaveInstanceState method.
            }
          }
        });

    // Toggle option bold
    boldCheckbox.setChecked(boldChecked);
    // Shared by the checkbox and its label. boldValue flips between 0 and 1 with (v + 1) % 2
    // alongside boldChecked. The preview is reloaded because FontPreviewTask applies bold and
    // italic together with the typeface.
    View.OnClickListener boldToggle =
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            boldChecked = !boldChecked;
            boldCheckbox.setChecked(boldChecked);
            boldValue = (boldValue + 1) % 2;
            // Update preview
            loadPreviewFont();
          }
        };
    // Clicks on the box and on its label go through the same toggle, and setChecked with the
    // flipped field keeps the box and the field in step.
    boldCheckbox.setOnClickListener(boldToggle);
    boldLabel.setOnClickListener(boldToggle);
    // Toggle option italic
    italicCheckbox.setChecked(italicChecked);
    View.OnClickListener italicToggle =
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            italicChecked = !italicChecked;
            italicCheckbox.setChecked(italicChecked);
            italicValue = (italicValue + 1) % 2;
            // Update preview
            loadPreviewFont();
          }
        };
    italicCheckbox.setOnClickListener(italicToggle);
    italicLabel.setOnClickListener(italicToggle);
    // Toggle option underline
    underlineCheckbox.setChecked(underlineChecked);
    // Underline is drawn with an UnderlineSpan over the whole sample rather than through the
    // typeface, so no preview reload is needed; unchecking restores the plain string.
    View.OnClickListener underlineToggle =
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            underlineChecked = !underlineChecked;
            underlineCheckbox.setChecked(underlineChecked);
            if (underlineChecked) {
              underlineValue = 1;
              // Set styled sample text
              if (styledSample == null) {
                String text = getString(R.string.sample_text);
                styledSample = new SpannableString(text);
                styledSample.setSpan(new UnderlineSpan(), 0, text.length(), 0);
              }
              sampleText.setText(styledSample);

            } else {
              underlineValue = 0;
              // Reset sample text
              sampleText.setText(R.string.sample_text);
            }
          }
        };
    underlineCheckbox.setOnClickListener(underlineToggle);
    underlineLabel.setOnClickListener(underlineToggle);

    // The underline label itself is shown underlined, built the same way as the sample.
    String text = getString(R.string.style_underline);
    SpannableString styledUnderline = new SpannableString(text);
    styledUnderline.setSpan(new UnderlineSpan(), 0, text.length(), 0);
    underlineLabel.setText(styledUnderline);

    // Show styled text in samples immediately if necessary
    if (boldChecked || italicChecked) {
      // The preview task reads boldChecked and italicChecked, so restored flags reach the sample
      // through it.
      loadPreviewFont();
    }
    // A restored underline flag needs the span applied now, since the toggle listener only runs on
    // clicks.
    if (underlineChecked) {
      if (styledSample == null) {
        String text2 = getString(R.string.sample_text);
        styledSample = new SpannableString(text2);
        styledSample.setSpan(new UnderlineSpan(), 0, text2.length(), 0);
      }
      sampleText.setText(styledSample);
    }
    // Ok button
    okButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // With requireConfirm set, finishing waits for ConfirmDialog; its confirmation reaches
            // onConfirm and then finishWithResult.
            if (requireConfirm) {
              // Show confirmation
              ConfirmDialog dialog = new ConfirmDialog();
              dialog.setResources(
                  R.string.dialog_confirm_overwrite,
                  R.string.overwrite_style_msg,
                  R.string.overwrite);
              dialog.setCancelable(true);
              dialog.show(
                  getSupportFragmentManager(), "DialogConfirm");
            } else {
              finishWithResult();
            }
          }
        });
    okButton.setBackgroundColor(
        AppPreferences.resolveColorAttr(this, R.attr.themeColorAccentMed));
    // Cancel button
    cancelButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Cancel always reports RESULT_CANCELED, even when fields were changed.
            activity.setResult(RESULT_CANCELED, null);
            finish();
          }
        });
  }

  // life cycle

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Builds the shared layout and inflates this screen's body into its stub. It then fills the
    // fields from the intent and, on recreation, from saved state, before any view is set up.
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_recycler_with_footer_ok);

    // Inflate body
    ViewStub stub = findViewById(R.id.body_stub);
    stub.setLayoutResource(R.layout.activity_body_text_style);
    stub.inflate();
    // Read the style passed by the caller
    Intent callingIntent = getIntent();
    if (callingIntent != null && callingIntent.getExtras() != null) {
      section = callingIntent.getIntExtra("section", 0);
      String textStyle = callingIntent.getStringExtra("textStyle");
      if (textStyle != null && !textStyle.isEmpty()) {
        // The style is pipe-separated: font, size offset and color id, then an optional alignment,
        // then optional bold, italic and underline flags. Example: "A|3|2" gives font A, slider
        // position 13 and color 2, with alignment left at view start.
        String[] textStyleInfo = textStyle.split("\\|");
        originalFont = textStyleInfo[0];
        selectedFont = originalFont;

        // Adding 10 turns the signed offset into a slider position; an offset of -9 gives position
        // 1.
        originalSize = Integer.parseInt(textStyleInfo[1]) + 10;
        sliderPos = originalSize;

        originalColor = Integer.parseInt(textStyleInfo[2]);
        colorId = originalColor;

        // Alignment defaults to view start when the string has no fourth field or the API level is
        // below 17.
        originalTextAlign = View.TEXT_ALIGNMENT_VIEW_START;
        textAlignValue = originalTextAlign;

        // Text alignment is only supported from API 17
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && textStyleInfo.length > 3) {
          originalTextAlign = Integer.parseInt(textStyleInfo[3]);
          textAlignValue = originalTextAlign;
        }
        // When more than four fields are present, fields five to seven are read as the bold,
        // italic and underline flags, where 1 means on.
        if(textStyleInfo.length > 4){
          originalBold = Integer.parseInt(textStyleInfo[4]);
          boldValue = originalBold;
          boldChecked = boldValue == 1;
          originalItalic = Integer.parseInt(textStyleInfo[5]);
          italicValue = originalItalic;
          italicChecked = italicValue == 1;
          originalUnderline = Integer.parseInt(textStyleInfo[6]);
          underlineValue = originalUnderline;
          underlineChecked = underlineValue == 1;
        }
      }
      // Only the presence of the extra matters, not its value.
      requireConfirm = callingIntent.hasExtra("requireConfirm");
    }
    // Saved state overrides what was read from the intent, so edits survive recreation; the keys
    // match those in onSaveInstanceState.
    if (savedInstanceState != null) {

      section = savedInstanceState.getInt("section", 0);
      originalSize = savedInstanceState.getInt("originalSize", 10);
      sliderPos = savedInstanceState.getInt("sliderPos", 10);
      originalFont = savedInstanceState.getString("originalFont", "");
      selectedFont = savedInstanceState.getString("selectedFont", "");
      originalColor = savedInstanceState.getInt("originalColor", 0);
      colorId = savedInstanceState.getInt("colorId", 0);
      originalTextAlign = savedInstanceState.getInt("originalTextAlignValue", View.TEXT_ALIGNMENT_VIEW_START);
      textAlignValue = savedInstanceState.getInt("textAlignValue", View.TEXT_ALIGNMENT_VIEW_START);
      originalBold = savedInstanceState.getInt("originalBold", 0);
      boldValue = savedInstanceState.getInt("bold", 0);
      boldChecked = boldValue == 1;
      originalItalic = savedInstanceState.getInt("originalItalic", 0);
      italicValue = savedInstanceState.getInt("italic", 0);
      italicChecked = italicValue == 1;
      originalUnderline = savedInstanceState.getInt("originalUnderline", 0);
      underlineValue = savedInstanceState.getInt("underline", 0);
      underlineChecked = underlineValue == 1;

      requireConfirm = savedInstanceState.getBoolean("requireConfirm", false);
    }
    // Views are set up only after every field is final, because setupListeners pushes those fields
    // into the views.
    initViews();
    setupListeners();
  }

  @Override
  protected void onResume() {
    // Hides the zero label until the delayed layout places it. After 50 ms it sets up the slider
    // and positions the label under slider position 10.
    super.onResume();

    zeroLabel.setVisibility(View.GONE);
    new Handler()
        .postDelayed(
            new Runnable() {
              @Override
              public void run() {
                setupSlider();
                barOffView.measure(
                    View.MeasureSpec.UNSPECIFIED,
                    View.MeasureSpec.UNSPECIFIED);
                int width =
                    Math.max(barOffView.getMeasuredWidth(), barOffView.getWidth())
                        - AppPreferences.dp6Px;
                // Set position for zero-label
                ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) zeroLabel.getLayoutParams();
                // Slider position 10 sits 9 steps from the left, so the label goes 9/40 of the
                // width in. Example: a width of 400 puts it at 90 px.
                layoutParams.leftMargin = (int) (width * 1.0F / 40.0F * 9.0F);
                zeroLabel.setLayoutParams(layoutParams);
                zeroLabel.setVisibility(View.VISIBLE);

                updateSliderPosition();
              }
            },
            50);
  }

  @Override
  protected void onDestroy() {
    // Quits the font thread's looper so the thread can end, and clears the handler so a later call
    // would start a new one.
    if (fontHandler != null) {
      fontHandler.getLooper().quit();
      fontHandler = null;
    }
    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Each field that onCreate restores from saved state is written here under the same key.
    outState.putInt("section", section);
    outState.putInt("originalSize", originalSize);
    outState.putInt("sliderPos", sliderPos);
    outState.putString("originalFont", originalFont);
    outState.putString("selectedFont", selectedFont);
    outState.putInt("originalColor", originalColor);
    outState.putInt("colorId", colorId);
    outState.putInt("originalTextAlignValue", originalTextAlign);
    outState.putInt("textAlignValue", textAlignValue);
    outState.putInt("originalBold", originalBold);
    outState.putInt("bold", boldValue);
    outState.putInt("originalItalic", originalItalic);
    outState.putInt("italic", italicValue);
    outState.putInt("originalUnderline", originalUnderline);
    outState.putInt("underline", underlineValue);

    outState.putBoolean("requireConfirm", requireConfirm);
  }

  // Stores the slider position and applies it as the sample text size
  private void applyFontSize(int fontSize) {
    // Also records the position in sliderPos, so callers that pass sliderPos leave it unchanged.
    // The sample is 17 units at offset 0 and changes by one unit per step. Example: position 13
    // gives 20 × textSp1 px, and position 1 gives 8 × textSp1 px.
    sliderPos = fontSize;
    sampleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (17 + (fontSize - 10)) * AppPreferences.textSp1);
  }

  /**
   * Receives confirmations from the three dialog types and dispatches on the exact dialog class.
   */
  @Override
  public void onConfirm(DialogFragment dialog) {
    // Dialog was confirmed
    if (ColorPickerDialog.class.equals(dialog.getClass())) {
      // A new color has been selected
      colorId = ((ColorPickerDialog) dialog).getSelectedColorTag();
      // The new color id is applied at once to the swatch and the sample, and it reaches the
      // result only when OK is pressed.
      updateColor();
    } else if (ConfirmDialog.class.equals(dialog.getClass())) {
      finishWithResult();

    } else if (OptionsDialog.class.equals(dialog.getClass())) {
      OptionsDialog optionsDialog = (OptionsDialog) dialog;
      // Only the alignment dialog uses key 58; the chosen index selects the matching code from
      // textAlignCodes.
      if (optionsDialog.optionKey == 58) {
        textAlignValue = textAlignCodes[optionsDialog.getOptionValue()];
        updateTextAlign();
      }
    }
  }

  // Loads a typeface in the background and applies it to a list cell,
  // or to the sample text when no cell is given
  private static class FontPreviewTask extends AsyncTask<Void, Void, Void> {
    /**
     * Weak references let the activity and a cell be collected while a load is still running, and
     * each use reads the reference again.
     */
    private final WeakReference<ActivityTextStyle> activityRef;
    private final WeakReference<FontAdapter.FontViewHolder>
        holderRef;
    private String fontName;
    private Typeface typeface = null;

    FontPreviewTask(
            ActivityTextStyle activity, FontAdapter.FontViewHolder holder, String fontName) {
      this.activityRef = new WeakReference<>(activity);
      this.holderRef = new WeakReference<>(holder);
      this.fontName = fontName;
    }

    /**
     * Loads the typeface off the main thread; when the activity is gone or finishing, typeface
     * stays null.
     */
    @Override // load the font to preview
    protected Void doInBackground(Void... params) {

      ActivityTextStyle activity = activityRef.get();
      if (activity != null && !activity.isFinishing()) {
        typeface = NoteUtils.getTypeface(activity, fontName);
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      ActivityTextStyle activity = activityRef.get();

      if (activity == null || activity.isFinishing()) return;

      final FontAdapter.FontViewHolder holder = holderRef.get();
      // The cell's tag holds the font it was last bound to; a mismatch means the cell was rebound,
      // and this result is dropped.
      if (holder != null) {
        // The cell was rebound to another font while this load ran
        if (!fontName.equals(holder.itemRoot.getTag())) return;
        // Loaded typeface is the default one: offer preview and download
        if (fontName.length() > 1 && typeface.equals(activity.fontAdapter.defaultTypeface)) {
          // When a font name of more than one character resolves to the same typeface as font "0",
          // the cell offers its preview and download buttons.
          holder.previewButton.setVisibility(View.VISIBLE);
          holder.downloadButton.setVisibility(View.VISIBLE);

          holder.previewButton.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  // View the font preview in a browser window
                  Intent intent = new Intent(Intent.ACTION_VIEW);
                  // The specimen page uses the display name at the same index as fontName in
                  // fontNamesRef, so the two name lists must stay in the same order.
                  intent.setData(
                          Uri.parse(
                                  "https://fonts.google.com/specimen/"
                                          + AppPreferences.fontNamesDisplay.get(
                                          AppPreferences.fontNamesRef.indexOf(fontName))));
                  activity.startActivity(intent);
                }
              });

          holder.downloadButton.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  // To be downloaded in the background. The results are returned in the callback
                  String fontRequestString =
                      "name=" + fontName + "&weight=400&italic=0";

                  // Asks the Google Play services font provider for the regular-weight, non-italic
                  // form of the font, checked against the certificate array resource.
                  FontRequest query =
                      new FontRequest(
                          "com.google.android.gms.fonts",
                          "com.google.android.gms",
                          fontRequestString,
                          R.array.com_google_android_gms_fonts_certs);
                  FontsContractCompat.FontRequestCallback fontLoadCallback =
                      new FontsContractCompat.FontRequestCallback() {
                        @Override
                        public void onTypefaceRetrieved(Typeface typeface) {
                          super.onTypefaceRetrieved(typeface);
                          // Updates the associated preview with the newly downloaded font,
                          // unless the cell now shows another font
                          if (fontName.equals(holder.itemRoot.getTag()))
                            holder.fontNameText.setTypeface(typeface);
                        }

                        @Override
                        public void onTypefaceRequestFailed(int reason) {
                          super.onTypefaceRequestFailed(reason);
                          if (fontName.equals(holder.itemRoot.getTag()))
                            holder.fontNameText.setText("error");
                        }
                      };
                  // The fetch runs on the shared "fonts" handler from getFontHandler.
                  FontsContractCompat.requestFont(activity, query, fontLoadCallback, activity.getFontHandler());
                }
              });
          holder.previewButton.setVisibility(View.VISIBLE);
          holder.downloadButton.setVisibility(View.VISIBLE);
        }
        // Set applied typeface
        holder.fontNameText.setTypeface(typeface);
      } else {
        // Apply typeface to sample text
        int textStyle = Typeface.NORMAL;
        // Typeface styles add up: NORMAL is 0, BOLD 1 and ITALIC 2, so both flags give 3, which is
        // BOLD_ITALIC.
        if (activity.boldChecked) {
          textStyle += Typeface.BOLD;
        }
        if (activity.italicChecked) {
          textStyle += Typeface.ITALIC;
        }
        activity.sampleText.setTypeface(typeface, textStyle);
      }
    }
  }

  /**
   * Lists each font in AppPreferences.fontNamesDisplay, with fontNamesRef at the same index giving
   * the name stored in the style. It is an inner class, so binding reads and writes the activity's
   * selectedFont and selectedFontView.
   */
  private class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontViewHolder> {

    boolean needsLanguageLabel;
    String languageLabel;
    Typeface defaultTypeface;

    FontAdapter(Context context) {

      // Font "0" is the reference typeface that FontPreviewTask compares loaded fonts against.
      defaultTypeface = NoteUtils.getTypeface(context, "0");
      boolean isRU = Locale.getDefault().getLanguage().equalsIgnoreCase("ru");
      boolean isVI = Locale.getDefault().getLanguage().equalsIgnoreCase("vi");
      boolean isEL = Locale.getDefault().getLanguage().equalsIgnoreCase("el");//greek
      boolean isAR = Locale.getDefault().getLanguage().equalsIgnoreCase("ar");

      // Russian, Arabic, Vietnamese and Greek locales prefix each shown name with a script label;
      // other locales leave languageLabel null and show names as they are.
      needsLanguageLabel = isRU || isAR || isVI || isEL;
      // Prefix naming the script supported by the fonts
      if (isRU) {
        languageLabel = "(" + getString(R.string.cyrillic) + ") ";
      } else if (isAR) {
        languageLabel = "(" + getString(R.string.lang_ar) + ") ";
      } else if (isVI) {
        languageLabel = "(" + getString(R.string.lang_vi).toLowerCase() + ") ";
      } else if (isEL) {
        languageLabel = "(" + getString(R.string.greek) + ") ";
      }
    }

    @Override
    public void onBindViewHolder(@NonNull FontViewHolder holder, int position) {
      String fontName = AppPreferences.fontNamesDisplay.get(position);
      if (needsLanguageLabel) {
        fontName = languageLabel + fontName;
      }
      final String fontNameRef = AppPreferences.fontNamesRef.get(position);
      // The cell bound to the current selection is marked and remembered, so a later choice can
      // deactivate it.
      if (selectedFont.equals(fontNameRef)) {
        holder.selectButton.setActivated(true);
        selectedFontView = holder.selectButton;
      } else {
        holder.selectButton.setActivated(false);
      }
      // Hide the buttons until the font is loaded
      holder.fontNameText.setText(fontName);
      holder.previewButton.setVisibility(View.GONE);
      holder.downloadButton.setVisibility(View.GONE);
      // Preview loaded async
      holder.fontNameText.setTypeface(null);
      // The tag is set before the task starts so the task can tell whether this cell still shows
      // the same font when it finishes. The typeface was reset above so a recycled cell does not
      // keep the previous font meanwhile.
      holder.itemRoot.setTag(fontNameRef);
      new FontPreviewTask(activity, holder, fontNameRef).execute();

      // Set click behavior
      holder.itemRoot.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Mark as selected
              selectedFont = fontNameRef;
              // Stores the reference name, marks this cell, unmarks the previous one, and reloads
              // the sample with the new font.
              holder.selectButton.setActivated(true);
              // Deselect the previous one
              if (selectedFontView != null && selectedFontView != holder.selectButton) {
                selectedFontView.setActivated(false);
              }
              selectedFontView = holder.selectButton;

              loadPreviewFont();
            }
          });
    }

    @NonNull
    @Override
    public FontViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {

      return new FontViewHolder(
              LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_font, parent, false));
    }

    @Override
    public int getItemCount() {
      return AppPreferences.fontNamesDisplay.size();
    }

    /**
     * Holds the cell's views, looked up once when the cell is created.
     */
    class FontViewHolder extends RecyclerView.ViewHolder {

      final View itemRoot;
      final ImageView selectButton;
      final TextView fontNameText;
      final View previewButton;
      final View downloadButton;

      FontViewHolder(View itemView) {
        super(itemView);
        this.itemRoot = itemView;

        this.selectButton = itemView.findViewById(R.id.button_select);
        this.fontNameText = itemView.findViewById(R.id.font_name);
        this.previewButton = itemView.findViewById(R.id.button_preview);
        this.downloadButton = itemView.findViewById(R.id.button_download);
      }
    }
  }
}
