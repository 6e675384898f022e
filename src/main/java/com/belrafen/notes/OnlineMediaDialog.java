/*
 * Collects up to six web addresses of online media and hands them to the host activity, which must
 * implement OnlineMediaListener. Before showing, the host sets mediaType to choose how many fields
 * appear, and may call enableFilesMode to accept any address instead of only image links. Every
 * edit runs updateSaveButton, which enables Save only when each field is empty or passes
 * isValidUrl. On Save the non-empty trimmed entries are appended to urls and onConfirm is called;
 * the host then reads the list through getUrls. Field text survives recreation through the
 * instance-state bundle.
 */
package com.belrafen.notes;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.belrafen.notes.utils.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class OnlineMediaDialog extends FullWidthDialogFragment {
    public interface OnlineMediaListener {
        void onConfirm(androidx.fragment.app.DialogFragment dialog);
    }

    private Context context;
    // Use this instance of the interface to deliver action events
    private OnlineMediaListener listener;
    private InputMethodManager inputMethodManager;
    /**
     * Scratch holder for the field being read during Save.
     */
    private String currentUrl;
    /**
     * Filled on Save with each non-empty trimmed entry in field order. It is never cleared here,
     * and the host reads it through getUrls after onConfirm.
     */
    private List<String> urls = new ArrayList<>();
    /**
     * Mirror of the last validation result; the Save click is ignored while this is false.
     */
    private boolean canSave = false;
    /**
     * Set through enableFilesMode. It must be set before the dialog is created, because the title
     * and message are chosen then; it also loosens isValidUrl.
     */
    private boolean filesMode = false;

    /**
     * Number of fields left visible, from 1 to 5; any other value leaves all six shown.
     */
    private int mediaType;
    private TextView saveButton;
    private EditText urlInput0;
    private EditText urlInput1;
    private EditText urlInput2;
    private EditText urlInput3;
    private EditText urlInput4;
    private EditText urlInput5;

    /**
     * Save is usable only when every one of the six fields, visible or not, is empty or valid. For
     * example, one field holding "example" (7 characters) fails and greys Save even if the others
     * are fine.
     */
    private void updateSaveButton() {
        boolean isEnabled = isValidUrl(urlInput0.getText().toString().trim())
                && isValidUrl(urlInput1.getText().toString().trim())
                && isValidUrl(urlInput2.getText().toString().trim())
                && isValidUrl(urlInput3.getText().toString().trim())
                && isValidUrl(urlInput4.getText().toString().trim())
                && isValidUrl(urlInput5.getText().toString().trim());
        if (isEnabled) {
            canSave = true;
            saveButton.setTextColor(AppPreferences.resolveColorAttr(context, R.attr.themeColorAccent));
        } else {
            canSave = false;
            saveButton.setTextColor(ContextCompat.getColor(context, R.color.colorGris));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Text restored from the bundle is set before the watchers are attached, so this
        // re-evaluation is what colors Save correctly on first display.
        updateSaveButton();
    }

    List<String> getUrls() {
        return urls;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View rootView = View.inflate(getActivity(), R.layout.dialog_online_media, null);
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        TextView negativeButton = rootView.findViewById(R.id.dialog_button_negative);
        saveButton = rootView.findViewById(R.id.dialog_button_positive);
        urlInput0 = rootView.findViewById(R.id.dialog_url_edit);
        urlInput1 = rootView.findViewById(R.id.dialog_url_edit1);
        urlInput2 = rootView.findViewById(R.id.dialog_url_edit2);
        urlInput3 = rootView.findViewById(R.id.dialog_url_edit3);
        urlInput4 = rootView.findViewById(R.id.dialog_url_edit4);
        urlInput5 = rootView.findViewById(R.id.dialog_url_edit5);

        builder.setView(rootView);
        // Create the custom dialog title view
        ConstraintLayout titleView = (ConstraintLayout) View.inflate(getContext(),
                R.layout.dialog_title,
                null);
        TextView title = titleView.findViewById(R.id.dialog_title);
        ImageView titleIcon = titleView.findViewById(R.id.dialog_title_icon);
        titleIcon.setVisibility(View.VISIBLE);
        builder.setCustomTitle(titleView);

        // Files mode swaps the explanation, title and icon; in image mode the explanation keeps
        // the layout's own text.
        if (filesMode) {
            TextView message = rootView.findViewById(R.id.online_media_explanation);
            message.setText(R.string.online_media_explanation_files);
            title.setText(R.string.add_online_file);
            titleIcon.setImageResource(R.drawable.ic_media_online_file);
        } else {
            title.setText(R.string.online_media_title);
            titleIcon.setImageResource(R.drawable.ic_media_online_pic);
        }

        // Restores the trimmed texts stored by onSaveInstanceState.
        if (savedInstanceState != null) {
            urlInput0.setText(savedInstanceState.getString("url0"));
            urlInput1.setText(savedInstanceState.getString("url1"));
            urlInput2.setText(savedInstanceState.getString("url2"));
            urlInput3.setText(savedInstanceState.getString("url3"));
            urlInput4.setText(savedInstanceState.getString("url4"));
            urlInput5.setText(savedInstanceState.getString("url5"));
        }
        // Hides the fields from index mediaType upward. For example, mediaType 3 leaves fields 0,
        // 1 and 2, and mediaType 1 leaves only the first. Each case lists its fields explicitly
        // rather than falling through.
        switch (mediaType) {
            case 5:
                urlInput5.setVisibility(View.GONE);
                break;
            case 4:
                urlInput4.setVisibility(View.GONE);
                urlInput5.setVisibility(View.GONE);
                break;
            case 3:
                urlInput3.setVisibility(View.GONE);
                urlInput4.setVisibility(View.GONE);
                urlInput5.setVisibility(View.GONE);
                break;
            case 2:
                urlInput2.setVisibility(View.GONE);
                urlInput3.setVisibility(View.GONE);
                urlInput4.setVisibility(View.GONE);
                urlInput5.setVisibility(View.GONE);
                break;
            case 1:
                urlInput1.setVisibility(View.GONE);
                urlInput2.setVisibility(View.GONE);
                urlInput3.setVisibility(View.GONE);
                urlInput4.setVisibility(View.GONE);
                urlInput5.setVisibility(View.GONE);
                break;
        }
        // One watcher, shared by all six fields, re-runs validation after every edit.
        TextWatcher fieldValidatorTextWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateSaveButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        };
        urlInput0.addTextChangedListener(fieldValidatorTextWatcher);
        urlInput1.addTextChangedListener(fieldValidatorTextWatcher);
        urlInput2.addTextChangedListener(fieldValidatorTextWatcher);
        urlInput3.addTextChangedListener(fieldValidatorTextWatcher);
        urlInput4.addTextChangedListener(fieldValidatorTextWatcher);
        urlInput5.addTextChangedListener(fieldValidatorTextWatcher);
        TextView.OnEditorActionListener textFieldOnEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key hides the keyboard and clears focus, consuming the event; other
                // actions fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Cierra teclado
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    v.clearFocus();
                    // Consume evento
                    return true;
                }
                // El sistema se encarga del evento
                return false;
            }
        };
        urlInput0.setOnEditorActionListener(textFieldOnEditorActionListener);
        urlInput1.setOnEditorActionListener(textFieldOnEditorActionListener);
        urlInput2.setOnEditorActionListener(textFieldOnEditorActionListener);
        urlInput3.setOnEditorActionListener(textFieldOnEditorActionListener);
        urlInput4.setOnEditorActionListener(textFieldOnEditorActionListener);
        urlInput5.setOnEditorActionListener(textFieldOnEditorActionListener);

        negativeButton.setText(R.string.cancel);
        negativeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        saveButton.setText(R.string.save);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignores taps while any field is invalid, leaving the dialog open.
                if (!canSave) {
                    return;
                }
                // Blank fields are skipped, so the list holds only entered addresses. If all six
                // fields are empty, canSave is still true and the host is notified with nothing
                // added.
                currentUrl = urlInput0.getText().toString().trim();
                if (!currentUrl.isEmpty()) {
                    urls.add(currentUrl);
                }
                currentUrl = urlInput1.getText().toString().trim();
                if (!currentUrl.isEmpty()) {
                    urls.add(currentUrl);
                }
                currentUrl = urlInput2.getText().toString().trim();
                if (!currentUrl.isEmpty()) {
                    urls.add(currentUrl);
                }
                currentUrl = urlInput3.getText().toString().trim();
                if (!currentUrl.isEmpty()) {
                    urls.add(currentUrl);
                }
                currentUrl = urlInput4.getText().toString().trim();
                if (!currentUrl.isEmpty()) {
                    urls.add(currentUrl);
                }
                currentUrl = urlInput5.getText().toString().trim();
                if (!currentUrl.isEmpty()) {
                    urls.add(currentUrl);
                }
                // Closes the soft keyboard opened for the fields together with the dialog.
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // The host is told before dismissal and reads the result through getUrls.
                listener.onConfirm(OnlineMediaDialog.this);
                dialog.dismiss();
            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    boolean isFilesMode() {
        return filesMode;
    }

    void enableFilesMode() {
        this.filesMode = true;
    }

    private boolean isValidUrl(final String url) {
        // Empty counts as valid, so unused fields never block Save.
        if (url.isEmpty()) {
            return true;
        }

        boolean isUrl = url.length() > 12 && url.contains(".") && url.contains("/");
        // Failing the shape test rejects the address in both modes; in files mode, passing it is
        // enough.
        if (!isUrl || filesMode) {
            return isUrl;
        }

        String urlLower = url.toLowerCase();
        return urlLower.endsWith(".jpg") ||
                urlLower.endsWith(".jpeg") ||
                urlLower.endsWith(".png") ||
                urlLower.endsWith(".gif");
    }

    void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored trimmed and restored in onCreateDialog before the watchers are attached.
        outState.putString("url0", urlInput0.getText().toString().trim());
        outState.putString("url1", urlInput1.getText().toString().trim());
        outState.putString("url2", urlInput2.getText().toString().trim());
        outState.putString("url3", urlInput3.getText().toString().trim());
        outState.putString("url4", urlInput4.getText().toString().trim());
        outState.putString("url5", urlInput5.getText().toString().trim());
    }

    @Override
    public void onAttach(Context context) {
        // Fails fast when the host does not implement OnlineMediaListener, since Save calls the
        // listener without a null check.
        super.onAttach(context);
        // Verify that the host context implements the callback interface
        try {
            // Instantiate the listener so we can send events to the host
            listener = (OnlineMediaListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
        }
    }

}
