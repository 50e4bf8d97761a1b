/*
 * Runs the app's main screen as three tabs, 0 for Home, 1 for the catalog and 2 for adding books,
 * each with its own stack of fragments in mStacks. selectTab and push detach the current top and
 * attach the new one in a single transaction through showTop, and onBackPressed pops. A lifecycle
 * callback drops fragments that leave the activity on their own. Tabs other than Home need a
 * signed-in user, otherwise an account dialog opens; that dialog chains CheckUsername,
 * CreateAccount, SendPasswordResetEmail and Login calls and stores a completed login in Data. The
 * fragments' interaction callbacks end here and decide which fragment to push.
 */
package com.peldavo.peldavo;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.peldavo.peldavo.data.Data;
import com.peldavo.peldavo.data.MethodEvent;
import com.peldavo.peldavo.data.method.CheckUsername;
import com.peldavo.peldavo.data.method.CreateAccount;
import com.peldavo.peldavo.data.method.GetBookFilter;
import com.peldavo.peldavo.data.method.Login;
import com.peldavo.peldavo.data.method.SendPasswordResetEmail;
import com.peldavo.peldavo.data.type.ABSourceGroup;
import com.peldavo.peldavo.data.type.Book;
import com.peldavo.peldavo.data.type.CatalogNav;
import com.peldavo.peldavo.data.type.Collection;
import com.peldavo.peldavo.data.type.CoverStatType;
import com.peldavo.peldavo.fragment.AddBookInfoFragment;
import com.peldavo.peldavo.fragment.BookInfoFragment;
import com.peldavo.peldavo.fragment.BookListFragment;
import com.peldavo.peldavo.fragment.CatalogNavListFragment;
import com.peldavo.peldavo.fragment.CollectionListFragment;
import com.peldavo.peldavo.fragment.CoverStatListFragment;
import com.peldavo.peldavo.fragment.CoverStatTypeListFragment;
import com.peldavo.peldavo.fragment.EditSourcesFragment;
import com.peldavo.peldavo.fragment.HomeFragment;
import com.peldavo.peldavo.fragment.HomeTabFragment;
import com.peldavo.peldavo.fragment.NewsListFragment;
import com.peldavo.peldavo.fragment.RecentlyAddedListFragment;
import com.peldavo.peldavo.fragment.ScanFragment;
import com.peldavo.peldavo.fragment.SelectSourcesFragment;

import java.util.ArrayList;

/**
 * The app's one screen: tabs Home, Your Catalog and Add to Catalog, each with its own stack of
 * fragments. Only the top fragment of the shown tab is attached; the ones below get their views
 * back when they are on top again.
 */
public class HomeActivity extends AppCompatActivity implements
        HomeFragment.OnListFragmentInteractionListener,
        CollectionListFragment.OnListFragmentInteractionListener,
        BookListFragment.OnListFragmentInteractionListener,
        RecentlyAddedListFragment.OnListFragmentInteractionListener,
        CoverStatListFragment.OnListFragmentInteractionListener,
        CoverStatTypeListFragment.OnListFragmentInteractionListener,
        CatalogNavListFragment.OnListFragmentInteractionListener,
        AddBookInfoFragment.OnFragmentInteractionListener,
        BookInfoFragment.OnFragmentInteractionListener,
        SelectSourcesFragment.OnListFragmentInteractionListener,
        NewsListFragment.OnListFragmentInteractionListener {

    /**
     * Dialog modes, also used as indexes into the titles array of showAccountDialog.
     */
    private static final int SIGN_IN = 0;
    private static final int CREATE_ACCOUNT = 1;
    private static final int FORGOT_PASSWORD = 2;

    /**
     * One stack per tab, indexed like mTab, with the last element as the stack's top. Fragments
     * below the top stay added but detached.
     */
    private ArrayList<ArrayList<Fragment>> mStacks = new ArrayList<ArrayList<Fragment>>();
    /**
     * The shown tab; top() and push act on its stack.
     */
    private int mTab = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Three stacks, matching tabs 0 to 2 in selectTab.
        for (int i = 0; i < 3; i++) {
            mStacks.add(new ArrayList<Fragment>());
        }

        // A fragment may remove itself (a deleted book, an added one): its stack drops it and the
        // one below comes back.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDetached(FragmentManager fm, Fragment f) {
                // Runs when a fragment leaves the activity; it is registered with recursive false,
                // so child fragments such as the HomeFragment inside HomeTabFragment do not reach
                // it. When onBackPressed or onSignOut removed the fragment, it is already gone
                // from the stacks, so wasTop is false and nothing more happens. Only a fragment
                // that removed itself while on top causes the next one to be attached.
                boolean wasTop = f == top();
                for (ArrayList<Fragment> stack : mStacks) {
                    stack.remove(f);
                }
                // No transaction is started once the activity is destroyed.
                if (wasTop && !isDestroyed()) {
                    showTop(getSupportFragmentManager().beginTransaction());
                }
            }
        }, false);
        selectTab(0);
    }

    private Data data() {
        return PeldaVoApp.getInstance().getPeldavoData();
    }

    /**
     * Top of the shown tab's stack, or null when that stack is empty.
     */
    private Fragment top() {
        ArrayList<Fragment> stack = mStacks.get(mTab);
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /**
     * Attaches the shown tab's top, if there is one, and commits whatever ft already holds, such
     * as the detach of the previous top.
     */
    private void showTop(FragmentTransaction ft) {
        Fragment top = top();
        if (top != null) {
            ft.attach(top);
        }
        // A fragment can remove itself after the activity saved its state.
        ft.commitAllowingStateLoss();
        // The menu is built again for whichever fragment is now shown.
        invalidateOptionsMenu();
    }

    /**
     * True for the fragment on top of the shown tab, and for the fragments it holds itself, such
     * as the HomeFragment inside HomeTabFragment.
     */
    public boolean isTopFragment(Fragment f) {
        return top() != null && (f == top() || f.getParentFragment() == top());
    }

    public void selectTab(int tab) {
        // Only Home is open to guests. For any other tab the sign-in dialog opens and the shown
        // tab stays as it is.
        if (tab != 0 && !data().isAuthorized()) {
            showAccountDialog(SIGN_IN);
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The old top is detached before mTab changes, because top() reads mTab.
        if (top() != null) {
            ft.detach(top());
        }
        mTab = tab;
        // A tab's root is created on its first visit only; later visits bring back the fragment it
        // had on top.
        if (top() == null) {
            Fragment root;
            if (tab == 0) {
                root = HomeTabFragment.newInstance();
            } else if (tab == 1) {
                root = CatalogNavListFragment.newInstance(true, 1);
            } else {
                root = RecentlyAddedListFragment.newInstance(true);
            }
            mStacks.get(tab).add(root);
            ft.add(R.id.content, root);
        }
        showTop(ft);
    }

    public void push(Fragment f) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Expects the shown tab to have a top fragment, which the root that selectTab creates
        // provides.
        ft.detach(top());
        ft.add(R.id.content, f);
        mStacks.get(mTab).add(f);
        showTop(ft);
    }

    @Override
    public void onBackPressed() {
        // Example: on tab 1 with a list pushed over the catalog root, Back pops the list. A second
        // Back returns to Home, and Back on Home's root leaves the activity as usual.
        if (mStacks.get(mTab).size() > 1) {
            Fragment top = top();
            mStacks.get(mTab).remove(top);
            showTop(getSupportFragmentManager().beginTransaction().remove(top));
        } else if (mTab != 0) {
            selectTab(0);
        } else {
            super.onBackPressed();
        }
    }

    public void onTabClicked(View v) {
        // tab_catalog selects 1, tab_add selects 2, and any other view selects 0.
        selectTab(v.getId() == R.id.tab_catalog ? 1 : v.getId() == R.id.tab_add ? 2 : 0);
    }

    public void onScanClicked(View v) {
        push(new ScanFragment());
    }

    public void onEditSources(View v) {
        push(new EditSourcesFragment());
    }

    /**
     * Signing out closes everything but the home screen.
     */
    public void onSignOut(View v) {
        data().logout();
        // The first fragment of tab 0 is Home's root, the only one kept.
        Fragment home = mStacks.get(0).get(0);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (ArrayList<Fragment> stack : mStacks) {
            // Loops over a copy so the stack can be changed inside the loop.
            for (Fragment f : new ArrayList<Fragment>(stack)) {
                stack.remove(f);
                // Every stack is emptied first, so the detach callbacks of the removed fragments
                // find nothing to do.
                if (f != home) ft.remove(f);
            }
        }
        // Home's root goes back as the only entry, and showTop attaches it in case another tab was
        // shown.
        mStacks.get(0).add(home);
        mTab = 0;
        showTop(ft);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sign_in) {
            showAccountDialog(SIGN_IN);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ********************************************************************************
    // * Sign in, create account, forgot password

    private void showAccountDialog(final int mode) {
        // Indexed by mode: SIGN_IN, CREATE_ACCOUNT, FORGOT_PASSWORD.
        final int[] titles = {R.string.sign_in, R.string.create_account, R.string.forgot_password};
        final View view = getLayoutInflater().inflate(R.layout.dialog_account, null);
        // Fields per mode: sign-in shows username and password, create account adds the second
        // password and the email, and forgot password shows username and email.
        view.findViewById(R.id.password).setVisibility(mode == FORGOT_PASSWORD ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.password_again).setVisibility(mode == CREATE_ACCOUNT ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.email).setVisibility(mode == SIGN_IN ? View.GONE : View.VISIBLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(titles[mode])
                .setView(view)
                .setPositiveButton(titles[mode], null);
        if (mode == SIGN_IN) {
            // The neutral and negative buttons of the sign-in dialog close it and open the chosen
            // dialog in its place.
            builder.setNeutralButton(R.string.create_account, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showAccountDialog(CREATE_ACCOUNT);
                }
            }).setNegativeButton(R.string.forgot_password, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showAccountDialog(FORGOT_PASSWORD);
                }
            });
        } else {
            // A null listener only closes the dialog.
            builder.setNegativeButton(R.string.cancel, null);
        }
        final AlertDialog dialog = builder.show();

        // Set after show so a failed attempt keeps the dialog open for another try.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All four fields are read in every mode; each mode's calls use only the fields it
                // shows.
                final TextView message = (TextView) view.findViewById(R.id.message);
                final String username = ((EditText) view.findViewById(R.id.username)).getText().toString();
                final String password = ((EditText) view.findViewById(R.id.password)).getText().toString();
                final String passwordAgain = ((EditText) view.findViewById(R.id.password_again)).getText().toString();
                final String email = ((EditText) view.findViewById(R.id.email)).getText().toString();

                if (mode == SIGN_IN) {
                    signIn(username, password, dialog, message);
                } else if (mode == FORGOT_PASSWORD) {
                    // The dialog stays open and shows either the server's error or the message the
                    // call returned.
                    final SendPasswordResetEmail reset = new SendPasswordResetEmail(username, email);
                    reset.addMethodEventListener(new MethodEvent.MethodEventListener() {
                        @Override
                        public void eventOccured(MethodEvent e) {
                            showMessage(message, e.getType() == MethodEvent.EventType.FAILED ? e.getError().message : reset.getMessage());
                        }
                    });
                    reset.run();
                } else {
                    // The name is checked first, then the account is made and signed in.
                    final CheckUsername check = new CheckUsername(username);
                    check.addMethodEventListener(new MethodEvent.MethodEventListener() {
                        @Override
                        public void eventOccured(MethodEvent e) {
                            // A failed call, a taken name or a refused account each shows its text
                            // in the dialog and leaves it open for another try.
                            if (e.getType() == MethodEvent.EventType.FAILED) {
                                showMessage(message, e.getError().message);
                            } else if (!check.isAvailable()) {
                                showMessage(message, getString(R.string.username_taken));
                            } else {
                                final CreateAccount create = new CreateAccount(username, password, passwordAgain, email);
                                create.addMethodEventListener(new MethodEvent.MethodEventListener() {
                                    @Override
                                    public void eventOccured(MethodEvent e) {
                                        if (e.getType() == MethodEvent.EventType.FAILED) {
                                            showMessage(message, e.getError().message);
                                        } else if (!create.isSuccessful()) {
                                            showMessage(message, create.getReason());
                                        } else {
                                            // The new account is signed in with the same name and
                                            // password, which also closes the dialog.
                                            signIn(username, password, dialog, message);
                                        }
                                    }
                                });
                                create.run();
                            }
                        }
                    });
                    check.run();
                }
            }
        });
    }

    /**
     * Shared by sign-in and create account. A completed Login is stored in Data, which fires LOGIN
     * and loads the collections, and then the dialog closes; any other outcome shows the error in
     * message.
     */
    private void signIn(String username, String password, final AlertDialog dialog, final TextView message) {
        final Login login = new Login(username, password);
        login.addMethodEventListener(new MethodEvent.MethodEventListener() {
            @Override
            public void eventOccured(MethodEvent e) {
                if (e.getType() == MethodEvent.EventType.COMPLETED) {
                    data().login(login);
                    dialog.dismiss();
                } else {
                    showMessage(message, e.getError().message);
                }
            }
        });
        login.run();
    }

    private void showMessage(TextView message, String text) {
        message.setText(text);
        message.setVisibility(View.VISIBLE);
    }

    // ********************************************************************************
    // * What the fragments open

    @Override
    public void onListFragmentInteraction(HomeFragment.HomeItem item) {
        // Items marked as needing a sign-in open the dialog for guests instead.
        if (item.requiresAuthentication && !data().isAuthorized()) {
            showAccountDialog(SIGN_IN);
        } else if (item.tab != 0) {
            selectTab(item.tab);
        } else {
            try {
                // Created by reflection, so the class needs a public no-argument constructor. A
                // failure to create it is rethrown unchecked.
                push((Fragment) item.mClass.newInstance());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void onListFragmentInteraction(Book book) {
        // Search results are not in the library yet and have no id.
        if (book.id == -1) {
            push(AddBookInfoFragment.newInstance(book));
        } else {
            push(BookInfoFragment.newInstance(book));
        }
    }

    @Override
    public void onListFragmentInteraction(Collection collection) {
        // The collection's name becomes the list's title.
        push(BookListFragment.newInstance(collection.getName(), collection));
    }

    @Override
    public void onFragmentInteraction(Collection collection) {
        // A collection chosen in a fragment opens the same list as one chosen in a list row.
        onListFragmentInteraction(collection);
    }

    @Override
    public void onFragmentInteraction(String header, String type, String value) {
        // Passes the title and the filter through to BookListFragment unchanged.
        push(BookListFragment.newInstance(header, type, value));
    }

    @Override
    public void onListFragmentInteraction(CoverStatType type) {
        push(CoverStatListFragment.newInstance(type.getLabel(), type.getType()));
    }

    @Override
    public void onListFragmentInteraction(final CatalogNav nav) {
        // "all" pushes a book list with no type and no value, and "collections" pushes the
        // collection list.
        if ("all".equals(nav.getType())) {
            push(BookListFragment.newInstance(nav.getName(), null, null));
        } else if ("collections".equals(nav.getType())) {
            push(CollectionListFragment.newInstance(false, 1));
        } else {
            // A filter kind: pick one of its values, then list its books.
            final GetBookFilter filter = new GetBookFilter(nav.getType());
            filter.addMethodEventListener(new MethodEvent.MethodEventListener() {
                @Override
                public void eventOccured(MethodEvent e) {
                    // Reached on completion or failure. A failure shows its error in a dialog
                    // titled with the nav's name.
                    AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this).setTitle(nav.getName());
                    if (e.getType() == MethodEvent.EventType.FAILED) {
                        builder.setMessage(e.getError().message).show();
                        return;
                    }
                    // Each row shows the value and its count, such as "Fiction (12)" for a value
                    // with a count of 12.
                    String[] names = new String[filter.getList().size()];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = filter.getList().get(i).getName() + " (" + filter.getList().get(i).getCount() + ")";
                    }
                    builder.setItems(names, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The tapped value is both the list's title and the filter value.
                            String name = filter.getList().get(which).getName();
                            push(BookListFragment.newInstance(name, nav.getType(), name));
                        }
                    }).show();
                }
            });
            filter.run();
        }
    }

    @Override
    public void onListFragmentInteraction(Object item) {
        // Only source groups are handled; other items are ignored.
        if (item instanceof ABSourceGroup) {
            push(SelectSourcesFragment.newInstance((ABSourceGroup) item));
        }
    }

    @Override
    public void sourcesChanged() {
        // Every EditSourcesFragment in any tab's stack refreshes, including detached ones below
        // the top.
        for (ArrayList<Fragment> stack : mStacks) {
            for (Fragment f : stack) {
                if (f instanceof EditSourcesFragment) {
                    ((EditSourcesFragment) f).refresh();
                }
            }
        }
    }
}
