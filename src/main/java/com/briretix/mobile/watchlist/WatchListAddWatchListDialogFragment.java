/*
 * Shows a title-less dialog with one name field, a confirm button and a back button, and creates a
 * watchlist from the typed name. A text watcher copies the field into titleName after each edit.
 * Confirming by button or by the Enter key runs processAddWatchlist, which hides the keyboard,
 * starts a WatchlistCreate task for the current account with that name, and dismisses.
 * setBaseFragment should be called before the user confirms, because its fragment is handed to the
 * task as-is. When the dialog opens, the keyboard is raised in one of two ways, chosen by platform
 * version and orientation.
 */
package com.briretix.mobile.watchlist;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.briretix.api.UserAccount;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.tasks.WatchlistCreate;

public class WatchListAddWatchListDialogFragment extends DialogFragment {
    /**
     * Fragment passed to WatchlistCreate. It is set only through setBaseFragment and stays null
     * until that is called.
     */
    private Fragment baseFragment;
    private EditText watchlistAddNewWatchlistEditText;
    /**
     * Name sent on confirm. When the field is non-empty at confirm, an edit has already fired the
     * watcher, so this holds the current text.
     */
    private String titleName;
    public WatchListAddWatchListDialogFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.watchlist_add_watchlist_dialog, container, false);


        Activity activity = getActivity();

        // Without an activity or app, the bare inflated view is returned with no listeners
        // attached, so its buttons do nothing.
        if (activity == null) {
            return v;
        }

        OrbisApp mApp = (OrbisApp) activity.getApplication();

        if(mApp == null){
            return v;
        }

        Dialog mDialog = getDialog();

        if(mDialog != null) {

            Window mDialogWindow = mDialog.getWindow();

            if (mDialogWindow != null) {
                // requestFeature has to run before the window gets its content, so the title bar
                // is removed here, while the view is still being built.
                mDialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
            }
        }

        watchlistAddNewWatchlistEditText = (EditText) v.findViewById(R.id.watchlist_add_new_watchlist_edit_text);

        if(watchlistAddNewWatchlistEditText != null){

            watchlistAddNewWatchlistEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {

                    // Runs after every edit, including deletions, so titleName always matches the
                    // field.
                    titleName = watchlistAddNewWatchlistEditText.getText().toString();
                }
            });

            watchlistAddNewWatchlistEditText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-down of Enter triggers, so one press creates once rather than
                    // on both down and up. Returning true consumes the Enter.
                    if(event.getAction() == KeyEvent.ACTION_DOWN){

                        switch(keyCode) {

                            case KeyEvent.KEYCODE_ENTER:
                                processAddWatchlist();
                                return true;
                            default:
                                break;
                        }
                    }

                    // Every other key falls through to the field's normal handling.
                    return false;
                }
            });
        }

        Button mConfirmButton = (Button) v.findViewById(R.id.watchlist_add_watchlist_dialog_confirm_button);

        if(mConfirmButton != null){

            mConfirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    processAddWatchlist();
                }
            });
        }

        Button mGoBackButton = (Button) v.findViewById(R.id.watchlist_add_watchlist_dialog_go_back_button);

        if(mGoBackButton != null){

            mGoBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Closes without creating anything and without hiding the keyboard.
                    WatchListAddWatchListDialogFragment.this.dismiss();
                }
            });
        }


        Resources mResources = getResources();

        if(mResources != null){

            // On KitKat and later in portrait, the keyboard is forced with a toggle, which flips
            // its current state. Otherwise the name field takes focus, the dialog window asks for a
            // visible keyboard, and an implicit show is requested for the name field.
            if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (mResources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)){


                InputMethodManager mManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

               if(mManager != null){

                   mManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
               }
            }
            else{

                if (watchlistAddNewWatchlistEditText != null) {
                    watchlistAddNewWatchlistEditText.requestFocus();
                }

                if (mDialog != null && mDialog.getWindow() != null) {
                    mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }

                InputMethodManager mManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                if(mManager != null){

                    mManager.showSoftInput(watchlistAddNewWatchlistEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }

        return v;
    }

    /**
     * Shared by the confirm button and the Enter key. The field's text decides between closing and
     * creating, but the name actually sent comes from titleName.
     */
    private void processAddWatchlist(){

        if(watchlistAddNewWatchlistEditText != null) {
            // An empty name only hides the keyboard and closes the dialog. No task is started.
            if (watchlistAddNewWatchlistEditText.getText().toString().equals("")) {

                Activity mEmptyActivity = getActivity();

                if (mEmptyActivity != null) {
                    InputMethodManager mEmptyManager = (InputMethodManager) mEmptyActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (mEmptyManager != null) {
                        mEmptyManager.hideSoftInputFromWindow(watchlistAddNewWatchlistEditText.getWindowToken(), 0);
                    }
                }

                dismiss();
                return;
            }

            Activity mActivity = getActivity();

            // These early returns leave the dialog open with the keyboard still showing.
            if (mActivity == null) {

                return;
            }

            OrbisApp mApp = (OrbisApp) mActivity.getApplication();

            if (mApp == null) {

                return;
            }

            InputMethodManager mManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (mManager != null) {

                // The keyboard is hidden through the field's window token before the dialog is
                // dismissed, while the token is still valid.
                mManager.hideSoftInputFromWindow(watchlistAddNewWatchlistEditText.getWindowToken(), 0);
            }

            UserAccount mAccount = mApp.getCurrentAccount();

            // With no current account nothing is created, and the dialog stays open with the
            // keyboard already hidden.
            if (mAccount != null) {

                // For example, typing "Tech" and pressing Enter sends the current account's ID
                // with "Tech".
                WatchlistCreate mWatchlistCreate = new WatchlistCreate(baseFragment, mAccount.getAccountId(), titleName);

                mWatchlistCreate.execute();

                dismiss();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // When no dialog exists, shows-dialog is turned off before super runs, so the base class
        // does not try to place the view into a dialog.
        if (getDialog() == null) {
            setShowsDialog(false);
        }

        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
    }


    /**
     * Must be called before the user confirms. Otherwise the task receives null.
     */
    public void setBaseFragment(Fragment f){

       baseFragment = f;
    }
}
