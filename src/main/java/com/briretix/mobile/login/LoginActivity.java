/*
 * Hosts the pre-login screens: a navigation drawer whose items swap fragments into the
 * main_content container, with LoginFragment as the first pane. It also stores the Firebase
 * instance-id token in shared preferences and keeps a notification type read from the launching
 * intent. Once the decor view is attached, it sets the window's display-cutout mode. After
 * sign-in, processRedirect opens ActivityMainPlatform with that notification type, or clears the
 * PIN entry when there is no current user. The pane in main_content is saved in
 * onSaveInstanceState and put back in onCreate, and onBackPressed keeps the drawer's checked item
 * in step with the pane shown.
 */
package com.briretix.mobile.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.DisplayCutout;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.contact.AboutViewTradeFragment;
import com.briretix.mobile.contact.ContactUsFragment;
import com.briretix.mobile.contact.LegalFragment;
import com.briretix.mobile.notification.DisplayNotification;
import com.briretix.mobile.notification.NotificationType;
import com.briretix.mobile.platform.ActivityMainPlatform;
import com.briretix.mobile.service.NotificationFirebaseInstanceIdService;
import com.briretix.no.ime.edittext.NoImeEditText;

import java.util.List;
import java.util.Objects;

public class LoginActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private NavigationView navigationView;
    private DrawerLayout drawer;
    private NotificationType notificationType;
    /**
     * The key is built from ActivityMainPlatform rather than this class: "class
     * com.briretix.mobile.platform.ActivityMainPlatform_CURRENT_FRAGMENT".
     */
    private static final String CURRENT_FRAGMENT = String.valueOf(ActivityMainPlatform.class) + "_CURRENT_FRAGMENT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_main);
        Toolbar toolbar = findViewById(R.id.login_nav_toolbar);
        // FirebaseApp must be initialised before FirebaseInstanceId.getInstance() is used; the
        // listener is scoped to this activity, so it is dropped when the activity stops.
        FirebaseApp.initializeApp(this);
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>(){
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String token = instanceIdResult.getToken();
                saveToken(token);
            }
        });
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.login_nav_drawer);
        // The toggle draws the drawer icon in the toolbar and opens or closes the drawer;
        // syncState matches the icon to the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.login_nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // A LoginFragment is committed on a fresh start only. On recreation the saved fragment is
        // shown again below (removing it first would reset it and leave it without its container).
        if (savedInstanceState == null) setDefaultLayout();
        // A launch intent carrying a notification extra goes through the same handling as a later
        // intent, so its type is kept for processRedirect.
        if (getIntent().hasExtra(DisplayNotification.NOTIFICATION)) {
            onNewIntent(getIntent());
        }

        if (savedInstanceState != null) {
            // Restore the fragment shown before the activity was recreated
            Fragment fragment = getSupportFragmentManager().getFragment(savedInstanceState, CURRENT_FRAGMENT);
            // Puts back the pane saved by onSaveInstanceState; requireNonNull throws a
            // NullPointerException if the bundle holds no fragment under CURRENT_FRAGMENT.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_content, Objects.requireNonNull(fragment)).commit();
        }

        getNotchParams();
    }

    /**
     * Sets the login page as the default pane
     */
    public void setDefaultLayout() {

        // Set default fragment to login page
        Fragment fragment = new LoginFragment();
        // No back-stack entry is added, so this pane is the bottom of the stack, the case
        // onBackPressed treats as a count of zero.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content, fragment)
                .commit();
        navigationView.setCheckedItem(R.id.login_nav_login_tag);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Fragment fragment;
        // Each pane item builds a new fragment; the privacy policy item instead opens its URL with
        // ACTION_VIEW and leaves the shown pane unchanged.
        switch (item.getItemId()) {
            case R.id.login_nav_about_tag:
                fragment = new AboutViewTradeFragment();
                break;
            case R.id.login_nav_contact_us_tag:
                fragment = new ContactUsFragment();
                break;
            case R.id.login_nav_legal_tag:
                fragment = new LegalFragment();
                break;
            case R.id.login_nav_login_tag:
                fragment = new LoginFragment();
                break;
            case R.id.login_nav_privacy_policy_tag:
                Intent createFullActivityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy)));
                startActivity(createFullActivityIntent);
                drawer.closeDrawer(GravityCompat.START);
                // Returning false keeps the privacy item from being shown as selected, since no
                // pane for it is displayed.
                return false;
            case R.id.login_nav_setting_access_tag:
                fragment = new PairingFragment();
                break;
            default:
                // An unknown id gives no fragment: nothing is replaced, but the drawer still
                // closes and the item is reported as handled.
                fragment = null;
        }
        if (fragment != null) {
            // Each switch is pushed on the back stack, so Back returns to the previous pane, e.g.
            // Login, then Legal, then Contact Us, and Back shows Legal again.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_content, fragment)
                    .addToBackStack(null)
                    .commit();
        }

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the Back press; only a closed drawer lets Back pop a pane or leave
        // the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);

        } else {
            super.onBackPressed();

            // The count is read after super.onBackPressed has popped an entry, so it describes the
            // pane now on screen.
            FragmentManager manager = getSupportFragmentManager();
            int count = manager.getBackStackEntryCount();
            // Zero entries means the first LoginFragment is showing again, so the login item is
            // checked.
            if (count == 0) {
                navigationView.setCheckedItem(R.id.login_nav_login_tag);
            }
            if (count > 0) {
                // Otherwise the checked item follows the class of the fragment now in
                // main_content: fingerprint maps to login; setup, pairing and security login map
                // to setting access; any other class leaves the selection as it was.
                Fragment fragment = manager.findFragmentById(R.id.main_content);
                if (fragment instanceof LoginFragment || fragment instanceof FingerprintFragment) {
                    navigationView.setCheckedItem(R.id.login_nav_login_tag);

                } else if (fragment instanceof SetupAccessFragment || fragment instanceof PairingFragment || fragment instanceof SecurityLogin) {
                    navigationView.setCheckedItem(R.id.login_nav_setting_access_tag);

                } else if (fragment instanceof AboutViewTradeFragment) {
                    navigationView.setCheckedItem(R.id.login_nav_about_tag);

                } else if (fragment instanceof LegalFragment) {
                    navigationView.setCheckedItem(R.id.login_nav_legal_tag);

                } else if (fragment instanceof ContactUsFragment) {
                    navigationView.setCheckedItem(R.id.login_nav_contact_us_tag);
                }
            }
        }
    }

    /**
     * Redirects to the main platform if the user is available, otherwise resets the login
     */
    public void processRedirect() {
        OrbisApp application = ((OrbisApp) getApplication());
        if (application == null) {
            return;
        }

        // Check if user is linked or not
        if (application.getCurrentUser() == null) {
            // No current user on the application is treated as a rejected PIN: the error is shown
            // and the entry is cleared so the user can try again.
            Toast.makeText(this, getString(R.string.errorInvalidPin), Toast.LENGTH_SHORT).show();
            resetLogin();

        } else {
            // User is linked
            Intent intent = new Intent(this, ActivityMainPlatform.class);
            // The type travels as its enum name, the same form that onNewIntent reads back with
            // valueOf.
            if (notificationType != null) {
                intent.putExtra(DisplayNotification.NOTIFICATION, notificationType.toString());
            }

            // Clearing the task removes this login activity from history, so Back from the
            // platform screen does not return here; finish() ends it as well.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Reset pin code and show input text
     */
    private void resetLogin() {
        // The PIN field exists only while the login pane is in the layout; without it nothing is
        // reset.
        NoImeEditText editText = findViewById(R.id.pin_code);
        if (editText == null) {
            return;
        }
        editText.setText("");

        ProgressBar progressBar = findViewById(R.id.login_process_bar);
        LinearLayout pinCodeLayout = findViewById(R.id.login_pin_code_layout);

        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        if (pinCodeLayout != null) {
            pinCodeLayout.setVisibility(View.VISIBLE);
        }

        View pin1 = findViewById(R.id.pin_code_1);
        View pin2 = findViewById(R.id.pin_code_2);
        View pin3 = findViewById(R.id.pin_code_3);
        View pin4 = findViewById(R.id.pin_code_4);

        // Each of the four PIN indicators is repainted with the page background colour; the cast
        // requires each background to be a GradientDrawable.
        if (pin1 != null) {
            ((GradientDrawable) pin1.getBackground())
                    .setColor(ContextCompat.getColor(this, R.color.login_page_back_ground));
        }

        if (pin2 != null) {
            ((GradientDrawable) pin2.getBackground())
                    .setColor(ContextCompat.getColor(this, R.color.login_page_back_ground));
        }

        if (pin3 != null) {
            ((GradientDrawable) pin3.getBackground())
                    .setColor(ContextCompat.getColor(this, R.color.login_page_back_ground));
        }

        if (pin4 != null) {
            ((GradientDrawable) pin4.getBackground())
                    .setColor(ContextCompat.getColor(this, R.color.login_page_back_ground));
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Also called directly from onCreate for the launching intent; an intent with no extras
        // changes nothing.
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        NotificationType type = null;
        try {
            // valueOf throws IllegalArgumentException for a string that names no NotificationType;
            // that is logged, type stays null and the method returns with notificationType
            // unchanged.
            type = NotificationType.valueOf(extras.getString(DisplayNotification.NOTIFICATION));

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        if (type == null) {
            return;
        }

        // Only the portfolio and order types are kept; any other constant leaves notificationType
        // unchanged.
        switch (type) {
            case PORTFOLIONOTIFICAITON:
                this.notificationType = NotificationType.PORTFOLIONOTIFICAITON;
                break;
            case ORDERNOTIFICATION:
                this.notificationType = NotificationType.ORDERNOTIFICATION;
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.main_content);

        // Stores the pane in main_content under CURRENT_FRAGMENT for onCreate to restore;
        // requireNonNull throws if the container is empty.
        fragmentManager.putFragment(outState, CURRENT_FRAGMENT, Objects.requireNonNull(fragment));
    }

    // [START save_Token in sharedPref]
    private void saveToken(String token) {
        // The preference file and the key share the TOKEN name; clear() removes every other entry
        // in that file so it holds only the latest token, and apply() writes it in the background.
        SharedPreferences settings = this.getSharedPreferences(NotificationFirebaseInstanceIdService.TOKEN, MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = settings.edit();
        prefEditor.clear();
        prefEditor.putString(NotificationFirebaseInstanceIdService.TOKEN, token);
        prefEditor.apply();
    }
    //[END save_Token in sharedPref]

    public void getNotchParams() {
        final View decorView = getWindow().getDecorView();

        // Posting defers the check until the decor view is attached, so getRootWindowInsets has
        // insets to read.
        decorView.post(new Runnable() {
            @Override
            public void run() {
                // Display-cutout APIs exist from API 28; on older versions the window is left
                // unchanged.
                if (Build.VERSION.SDK_INT >= 28) {
                    DisplayCutout displayCutout = decorView.getRootWindowInsets().getDisplayCutout();
                    // With no cutout, the window is set to never lay out into a cutout area.
                    if (displayCutout == null) {
                        WindowManager.LayoutParams p =  getWindow().getAttributes();
                        p.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
                        getWindow().setAttributes(p);
                        return;
                    }
                    List<Rect> rects = Objects.requireNonNull(displayCutout).getBoundingRects();
                    WindowManager.LayoutParams params;
                    // A cutout with no bounding rectangles gets DEFAULT; one with at least one
                    // rectangle gets NEVER, so content stays clear of the cutout.
                    if (rects == null || rects.size() == 0) {
                            params =  getWindow().getAttributes();
                            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
                            getWindow().setAttributes(params);
                    } else {
                        params =  getWindow().getAttributes();
                        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
                        getWindow().setAttributes(params);

                    }
                }
            }
        });
    }


}
