/*
 * Shows a title-less dialog with the watchlist's current name and a field for the new one, and
 * renames the watchlist. The watchlist ID and current title come from the arguments under
 * WATCHLIST_ID and TITLE. A text watcher keeps changedTitleName equal to the field. Confirming by
 * button or by the Enter key runs renameWatchlist, which starts a WatchlistRename task for the
 * current account and that watchlist, passing the new name to execute. setBaseFragment should be
 * called first, because its fragment goes to the task unchanged.
 */
package com.briretix.mobile.watchlist;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Configuration;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.briretix.api.UserAccount;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.tasks.WatchlistRename;

public class WatchListRenameDialogFragment extends DialogFragment {

    /**
     * Fragment handed to WatchlistRename. It is null until setBaseFragment is called.
     */
    private Fragment baseFragment;
    /**
     * These keys have no dot before the suffix, e.g. "class
     * com.briretix.mobile.watchlist.WatchListRenameDialogFragmentWATCHLIST_ID". Callers must use
     * these constants rather than retyped strings.
     */
    public static final String WATCHLIST_ID = String.valueOf(WatchListRenameDialogFragment.class) + "WATCHLIST_ID";
    public static final String TITLE = String.valueOf(WatchListRenameDialogFragment.class) + "TITLE";
    /**
     * Latest field text, written by the watcher after each edit and sent as the new name.
     */
    private String changedTitleName;
    /**
     * Read from the arguments in onCreateView. Bundle.getInt gives 0 if the key is missing.
     */
    private int watchlistId;
    private EditText watchlistRenameDialogChangeName;
    public WatchListRenameDialogFragment(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.watchlist_rename_dialog, container, false);

        Activity activity = getActivity();

        if(activity == null){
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

                // Done while the view is built, since the window feature must be requested before
                // the dialog gets its content.
                mDialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
            }
        }

        Bundle mBundle = getArguments();

        // Without arguments, the ID, the current name and every listener are skipped.
        if(mBundle == null){
            return v;
        }

        watchlistId = mBundle.getInt(WATCHLIST_ID);
        String mTitleName = mBundle.getString(TITLE);

        TextView mCurrentName = (TextView) v.findViewById(R.id.watchlist_rename_dialog_current_name);

        if(mCurrentName != null){

            mCurrentName.setText(mTitleName);
        }

        watchlistRenameDialogChangeName = (EditText) v.findViewById(R.id.watchlist_rename_dialog_change_name);

        if(watchlistRenameDialogChangeName != null){

            watchlistRenameDialogChangeName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {

                    changedTitleName = watchlistRenameDialogChangeName.getText().toString();
                }
            });

            watchlistRenameDialogChangeName.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-down of Enter renames, so one press acts once. Returning true
                    // consumes the key.
                    if(event.getAction() == KeyEvent.ACTION_DOWN){

                        switch(keyCode) {

                            case KeyEvent.KEYCODE_ENTER:
                                renameWatchlist();
                                return true;
                            default:
                                break;
                        }
                    }

                    // Other keys go to the field's normal handling.
                    return false;
                }
            });
        }

        Button mConfirmButton = (Button) v.findViewById(R.id.watchlist_rename_dialog_confirm_button);

        if(mConfirmButton != null){

            mConfirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    renameWatchlist();

                }
            });
        }

        Button mGoBackButton = (Button) v.findViewById(R.id.watchlist_rename_dialog_go_back_button);

        if(mGoBackButton != null){

            mGoBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Closes without renaming.
                    WatchListRenameDialogFragment.this.dismiss();
                }
            });
        }

        // On KitKat and later in portrait, SHOW_FORCED toggles the keyboard's current state.
        // Otherwise an implicit show is requested for the name field, without asking for focus
        // first.
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)){


            InputMethodManager mManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            if(mManager != null){

                mManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
        else{

            InputMethodManager mManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            if(mManager != null){

                mManager.showSoftInput(watchlistRenameDialogChangeName, InputMethodManager.SHOW_IMPLICIT);
            }
        }


        return v;
    }

    /**
     * Empty text just closes the dialog. With no current account nothing is sent and the dialog
     * stays open. The keyboard is hidden on every path here.
     */
    private void renameWatchlist(){

        Activity mActivity = getActivity();

        if(mActivity == null){
            return;
        }

        OrbisApp mApp = (OrbisApp) mActivity.getApplication();

        if(mApp == null){
            return;
        }

        // A null field means nothing happens, and the dialog stays open.
        if (watchlistRenameDialogChangeName != null) {
            InputMethodManager mManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (mManager != null) {
                mManager.hideSoftInputFromWindow(watchlistRenameDialogChangeName.getWindowToken(), 0);
            }

            if (watchlistRenameDialogChangeName.getText().toString().equals("")) {
                dismiss();
                return;
            }

            UserAccount mAccount = mApp.getCurrentAccount();

            if (mAccount != null) {

                // The account ID and the watchlist ID go to the constructor, while the new name is
                // passed to execute.
                WatchlistRename mWatchlistRename = new WatchlistRename(baseFragment, mAccount.getAccountId(), watchlistId);

                mWatchlistRename.execute(changedTitleName);

                dismiss();
            }
        }
    }

    @Override
    public void onAttach(Context context) {

        // Only delegates to the base class.
        super.onAttach(context);
    }

    /**
     * Should be called before the dialog can confirm, or the task receives null.
     */
    public void setBaseFragment(Fragment f){

        baseFragment = f;
    }
}
