/*
 * Shows one tab of the user's photo books, chosen by the "BookMode" argument: locally stored
 * in-progress books ("InProgress"), purchased books ("Purchased"), or, by default, premade books
 * served through PremadeBookManager. A tap opens a book in a way that depends on the mode: premade
 * books are downloaded and opened in the designer, in-progress books open in the designer once
 * DeveloperPreference reports ready, and purchased books open a detail activity. A long press
 * starts a support action mode for selecting several books; its delete item removes in-progress
 * books locally and from the cart, or reports premade deletions to the server first. The adapter,
 * the selection list and one progress dialog are shared by all these flows, while the scroll
 * position and the delete-mode flag are static and outlive any one instance. The premade mode
 * registers a broadcast receiver and a loader listener in onCreateView and drops both in
 * onDestroy.
 */
package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alnoro.wrenda.commonlibrary.tools.DisplayUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.AppStrings;
import com.zalrolix.wrenda.helper.AnalyticsTracker;
import com.zalrolix.wrenda.helper.FontManager;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.PremadeBookManager;
import com.zalrolix.wrenda.helper.AmplitudeTracker;
import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.info.DoneCallback;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.AppPreferences;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.WrendaApiClient;
import com.zalrolix.wrenda.view.BaseDrawerMenuScrollView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDPageBaseFragment;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrendafr.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WDMyProjectBookListFragment extends WDPageBaseFragment implements DoneCallback {
    private static final String TAG = "WDMyProjectBookListFragment";
    /**
     * Static, so a recreated fragment restores the scroll position that any non-in-progress list
     * last settled at; together with savedScrollOffset it feeds setSelectionFromTop in
     * refreshAdapter.
     */
    private static int savedScrollPosition = 0;
    private static int savedScrollOffset = 0;
    /**
     * Public and static so other classes can test it without a fragment reference; set when the
     * action mode is prepared and cleared in onDestroyActionMode or when selection mode is
     * switched off.
     */
    public static boolean deleteModeActive = false;
    /**
     * One dialog reused by loading, premade download, premade deletion and the server retry;
     * several paths dismiss it and set it to null so that the next user builds a fresh one.
     */
    ProgressDialog progressDialog;
    ListView bookListView;
    /**
     * The concrete type depends on the mode: a BookListAdapter for in-progress books, and an
     * OnlineBookAdapter that refreshAdapter rebuilds on each premade load.
     */
    BaseEditableAdapter bookAdapter;
    /**
     * Keeps this default until onCreateView reads a non-empty "BookMode" argument; every
     * comparison against it ignores case.
     */
    String bookMode = "FreePrintsBooks";
    /**
     * Stays null until loadPremadeBooks first runs, which is how hasPremadeBooks tells "not
     * loaded" apart from a loaded list.
     */
    List<PhotoBookManager.BookRecord> premadeBooks = null;
    /**
     * Re-read from PhotoBookManager after each deletion and in updateEmptyView, so it mirrors
     * local storage rather than the adapter.
     */
    List<PhotoBookManager.BookRecord> inProgressBooks = new ArrayList<>();

    // books checked for removal while the action mode is active
    List<PhotoBookManager.BookRecord> selectedBooks = new ArrayList<>();
    /**
     * Created when the fragment is constructed and used only to delay the retry and completion
     * steps by 300 ms.
     */
    Handler handler = new Handler();

    /**
     * Set when the support action mode starts; cleared in onDestroyActionMode, finishActionMode
     * and releaseViews, and tested by the click handlers to choose between selecting and opening a
     * book.
     */
    private ActionMode actionMode;
    private FrameLayout bannerLayout;
    private FrameLayout bannerGraphicLayout;
    private FrameLayout closeBannerButton;
    private FrameLayout closeGraphicButton;
    private TextView lonelyTextView;
    private ImageView bannerGraphicView;
    private TextView tip1TextView;
    private TextView tip2TextView;
    /**
     * Holds the id of the in-progress book last tapped, so onDone can open it once the
     * asynchronous readiness check finishes.
     */
    private String pendingBookId;

    /**
     * Given to the adapters for clicks inside a row; the record comes either from a BookViewHolder
     * tag or from a tag that is the record itself, and an untagged view is ignored.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                if (view.getTag() instanceof BookListAdapter.BookViewHolder) {
                    PhotoBookManager.BookRecord record = ((BookListAdapter.BookViewHolder) view.getTag()).book;
                    onBookTapped(record);
                } else if (view.getTag() instanceof PhotoBookManager.BookRecord) {
                    PhotoBookManager.BookRecord record = (PhotoBookManager.BookRecord) view.getTag();
                    onBookTapped(record);
                    Logger.e(TAG, " the tag of PhotoBookAdapter is not a PhotoBookDescription");
                }
            }
        }
    };

    /**
     * Drives the delete action mode: it inflates the delete menu, runs deletion for the current
     * mode, and on teardown returns the adapter to its non-edit state.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.myproject_delete_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed; the flag is raised
            // again each time the mode is prepared.
            deleteModeActive = true;
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.menu_delete) {
                if (selectedBooks != null) {
                    // In-progress books are removed from local storage at once, with no server
                    // call, and the edit mode then closes.
                    if (bookMode.equalsIgnoreCase("InProgress")) {
                        removeBooks(selectedBooks);
                        // The list is reloaded from storage to find out whether the last book has
                        // just been removed.
                        inProgressBooks = PhotoBookManager.getInstance().loadBookRecords();
                        if (inProgressBooks.size() <= 0) {
                            updateEmptyView();

                            // Once no in-progress books remain, the drawer of the activity hosting
                            // the first managed fragment has its account-info visibility set again
                            // from the login state.
                            List<Fragment> fragments
                                    = getFragmentManager().getFragments();
                            if (fragments != null && fragments.size() >= 1) {
                                FragmentActivity activity = getFragmentManager().getFragments().get(0).getActivity();
                                if (activity != null) {
                                    BaseDrawerMenuScrollView drawerMenu = (BaseDrawerMenuScrollView) activity.findViewById(R.id.drawer_menu);
                                    if (drawerMenu != null) {
                                        drawerMenu.setAccountInfoVisibility(AccountManager.hasLogin());
                                    }
                                }
                            }
                        }
                        finishEditMode(mode);
                    } else {    //premade books
                        // Premade deletion goes to the server first; the local list changes only
                        // in onSuccess, so a failed request leaves both list and selection as they
                        // were.
                        if (!selectedBooks.isEmpty()) {
                            if (progressDialog == null && getHostActivity() != null) {
                                progressDialog = new ProgressDialog(getHostActivity());
                                // The message is set only when the dialog is created here; a
                                // dialog that already exists keeps whatever title and message it
                                // was last given.
                                progressDialog.setMessage(getResources().getString(R.string.TXT_GETTING_HISTORY_MSG));
                            }

                            if (progressDialog != null) {
                                progressDialog.show();
                            }
                            ArrayList<String> bookIds = new ArrayList<>();
                            for (PhotoBookManager.BookRecord record : selectedBooks) {
                                bookIds.add(record.bookId);
                            }
                            // Sends the ids of all selected records with the action "delete" in a
                            // single request.
                            WrendaApiClient.getsInstance().updatePreMadeState(bookIds, "delete", new WrendaApiClient.JsonCallback() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    // selectedBooks still holds the selection at this point,
                                    // because the following finishEditMode ends the mode, and it
                                    // is onDestroyActionMode that clears the list.
                                    removeBooks(selectedBooks);

                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    finishEditMode(mode);

                                    // The true argument asks the manager for a fresh load; once it
                                    // completes only the empty-list text is updated, and a failure
                                    // shows the server message as a toast.
                                    PremadeBookManager.getInstance().loadBooks(new PremadeBookManager.PremadeBookListener() {
                                        @Override
                                        public void onBooksLoaded(ArrayList<PhotoBookManager.BookRecord> books) {
                                            updateLonelyText();
                                        }

                                        @Override
                                        public void onBooksFailed(JSONObject error) {
                                            if (error != null && error.optString("message") != null) {
                                                if (getContext() != null) {
                                                    ToastHelper.makeText(getContext(), error.optString("message"), Toast.LENGTH_SHORT).show();
                                                }
                                            }

                                            Logger.e(TAG, "delete pre-made book---queryPremadeBooksList, onFailed: " + error);
                                        }
                                    }, true);

                                }

                                @Override
                                public void onError(JSONObject error) {
                                    // On failure the action mode stays open with the same
                                    // selection, so the user can try the delete again or cancel.
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    if (error != null && error.optString("message") != null) {
                                        if (getContext() != null) {
                                            ToastHelper.makeText(getContext(), error.optString("message"), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    Logger.e(TAG, "delete pre-made book, onFailed: " + error);
                                }
                            });

                        } else {
                            // Pressing delete with nothing selected simply closes the mode.
                            finishEditMode(mode);
                        }
                    }
                } else {
                    finishEditMode(mode);
                }
                // Returning true consumes the delete item; any other menu item returns false.
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            deleteModeActive = false;
            if (selectedBooks != null) {
                selectedBooks.clear();
            }
            if (bookAdapter != null) {
                bookAdapter.toggleSelection();
                bookAdapter.setEditMode(BaseEditableAdapter.EditMode.NO_EDIT_MODE);
                // -1 means no row is highlighted.
                bookAdapter.setSelectedPosition(-1);
                bookAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Chooses what opening a book means for the current mode; a null record is ignored.
     */
    private void onBookTapped(PhotoBookManager.BookRecord record) {
        if (record != null) {
            Bundle bundle = new Bundle();
            if (bookMode.equalsIgnoreCase("FreePrintsBooks")) {
                // Premade books are fetched by id, tagged with record.version, and opened in the
                // designer once ready; the tap is also counted for analytics.
                downloadBook(record.bookId, record.version);

                AmplitudeTracker.premadeBookItemTapped();
            } else if (bookMode.equalsIgnoreCase("InProgress")) {
                // Stored before the readiness check so that the retry path through onDone opens
                // the same book.
                pendingBookId = record.bookId;

                // When DeveloperPreference is not ready, the error dialog's retry calls
                // DeveloperPreference.update with this fragment as the DoneCallback, and onDone
                // then repeats this check.
                if (DeveloperPreference.isReady()) {
                    openBookInDesigner(record.bookId);
                } else {
                    showServerErrorDialog();
                }
            } else {
                // purchased books
                bundle.putString("BookUID", record.bookId);
                bundle.putString("BookVersion", record.uuid);
                bundle.putString("BookMode", bookMode);
                bundle.putInt("BookPages", record.typeCode);
                bundle.putString("BookName", record.pages);
                bundle.putString("OrderId", record.name);
                bundle.putString("BookCover", record.version);
                bundle.putBoolean("isIpsDone", record.hidden);
                bundle.putBoolean("is_printable_ready", record.edited);
                bundle.putBoolean("is_album_ready", record.uploaded);
                bundle.putBoolean("canCancel", record.locked);
                bundle.putBoolean("canEdit", record.premade);
                bundle.putBoolean("canChangeAddress", record.cloud);
                Intent intent = new Intent(getHostActivity(),
                        WDPurchasedBookDetailActivity.class);
                intent.putExtras(bundle);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                getHostActivity().startActivity(intent);
                getHostActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

                if (actionMode != null) {
                    actionMode.finish();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only the premade mode registered the receiver and listener in onCreateView, so only that
        // mode releases them; bookMode must therefore not change between the two calls.
        if (bookMode.equalsIgnoreCase("FreePrintsBooks")) {
            PremadeBookManager.getInstance().unregisterRefreshReceiver(refreshReceiver);
            PremadeBookManager.getInstance().removeListener(premadeListener);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Wider-than-tall layouts enable options, and the banner graphic switches to the matching
        // orientation image.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.d(TAG, "onConfigurationChanged--->Landscape!");
            optionsEnabled = true;
            //update banner graphic
            if (bannerGraphicView != null) {
                bannerGraphicView.setImageResource(R.drawable.banner_social_mybook_landscape);
                refreshState();
            }
        } else {
            optionsEnabled = false;
            Logger.d(TAG, "onConfigurationChanged--->portrait!");
            if (bannerGraphicView != null) {
                bannerGraphicView.setImageResource(R.drawable.banner_social_mybook_portrait);
                refreshState();
            }
        }
    }

    @Override
    public void onPagesChanged(ArrayList<WDPage> pageList) {
        // A change to the page list triggers the same mode-specific reload that onResume uses.
        refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen clears the selection and ends any open action mode.
        setSelectionMode(-1, false);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_myprojects_booklist, container, false);

        bookListView = (ListView) v.findViewById(R.id.book_list);

        // The list listeners and adapter setup below are attached only when the layout contains
        // the list.
        if (bookListView != null) {
            bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // While the action mode is open, a tap selects that row alone (highlight
                    // cleared, then toggled); otherwise it opens the book. Exceptions are printed
                    // and not rethrown.
                    try {
                        if (bookAdapter != null) {
                            if (actionMode != null) {
                                BaseEditableAdapter adapter = null;
                                if (adapterView.getAdapter() instanceof BaseEditableAdapter) {
                                    adapter = (BaseEditableAdapter) adapterView.getAdapter();
                                }
                                if (adapter != null) {
                                    adapter.setEditMode(BaseEditableAdapter.EditMode.EDIT_MODE);
                                }
                                clearSelection();
                                // With checked=false the row's checkbox decides the outcome, so a
                                // tap on a checked row deselects it and a tap on an unchecked row
                                // selects it.
                                toggleBookSelection(view, false, position);
                            } else {
                                onBookTapped(bookAdapter.getItem(position));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            bookListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The pressed row's cover is greyed before any other handling, in every mode.
                    setBookCoverGray(view, true);
                    BaseEditableAdapter adapter = null;
                    if (adapterView.getAdapter() instanceof BaseEditableAdapter) {
                        adapter = (BaseEditableAdapter) adapterView.getAdapter();
                        adapter.setSelectedPosition(position);
                        adapter.notifyDataSetChanged();
                    }
                    // When the action mode is already open, a long press acts like a tap selection
                    // and is consumed.
                    if (actionMode != null) {
                        if (adapter != null) {
                            adapter.setEditMode(BaseEditableAdapter.EditMode.EDIT_MODE);
                        }

                        clearSelection();
                        toggleBookSelection(view, false, position);
                        // Directly return true
                        return true;
                    } else {
                        // Purchased books get no action mode, and this path returns false, leaving
                        // the long press unconsumed.
                        if (bookMode.equalsIgnoreCase("Purchased")) {

                        } else {
                            // The cast requires the host to be an AppCompatActivity for the
                            // support action mode.
                            actionMode = ((AppCompatActivity) getHostActivity()).startSupportActionMode(actionModeCallback);
                            if (adapter != null) {
                                adapter.setEditMode(BaseEditableAdapter.EditMode.INITIALIZED_EDIT_MODE);
                                adapter.notifyDataSetChanged();
                            }

                            // With checked=true the row is selected whatever its checkbox
                            // currently shows.
                            toggleBookSelection(view, true, position);
                            return true;
                        }
                    }
                    return false;
                }
            });


            // On ACTION_DOWN the touch is converted into list-relative coordinates and matched
            // against the visible rows; every path returns false, so scrolling and clicks continue
            // as normal.
            bookListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                        if (bookListView == null) {
                            return false;
                        }

                        Rect bounds = new Rect();
                        int count = bookListView.getChildCount();
                        int[] listViewCoords = new int[2];
                        bookListView.getLocationOnScreen(listViewCoords);
                        //get MotionEvent coords offset by ListView coords
                        int x = (int) motionEvent.getRawX() - listViewCoords[0];
                        // Example: a raw touch at (300, 500) on a list placed at (0, 200) on
                        // screen gives (300, 300), which is then tested against each child's hit
                        // rectangle.
                        int y = (int) motionEvent.getRawY() - listViewCoords[1];

                        for (int i = 0; i < count; i++) {
                            View child = bookListView.getChildAt(i);
                            child.getHitRect(bounds);

                            if (bounds.contains(x, y)) {
                                return false;
                            }
                        }
                    }
                    return false;
                }


            });

            bookListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                    // The in-progress list does not save its scroll. The other modes save the
                    // first visible position and that row's top once scrolling stops; for example,
                    // position 4 with top -30 is restored so row 4 sits 30 pixels above the list's
                    // top edge.
                    if (!bookMode.equalsIgnoreCase("InProgress")) {
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            //save index and top position
                            savedScrollPosition = bookListView.getFirstVisiblePosition();
                            View v2 = bookListView.getChildAt(0);
                            savedScrollOffset = (v2 == null) ? 0 : v2.getTop();
                            bookListView.setSelected(true);
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });

        }

        //get the book mode
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("BookMode")) {
                String tab = args.getString("BookMode");
                // A missing, null or empty value keeps the premade default.
                if (tab != null && tab.length() > 0) {
                    bookMode = tab;
                }
            }
        }

        // Loaded in every mode, but used here only by the in-progress branch and later by
        // updateEmptyView.
        inProgressBooks = PhotoBookManager.getInstance().loadBookRecords();

        // In-progress mode shows either the empty text or the list, and creates its adapter only
        // if none exists yet.
        if (bookMode.equalsIgnoreCase("InProgress")) {
            lonelyTextView = (TextView) v.findViewById(R.id.lonelytext);
            if (lonelyTextView != null) {
                if (inProgressBooks.size() <= 0) {
                    lonelyTextView.setVisibility(View.VISIBLE);
                    bookListView.setVisibility(View.GONE);
                } else {
                    lonelyTextView.setVisibility(View.GONE);
                    bookListView.setVisibility(View.VISIBLE);
                }

                // The adapter is built only when the empty-text view was found and a host activity
                // exists; otherwise bookAdapter stays null and the item listeners do nothing.
                if (getHostActivity() != null) {
                    if (bookAdapter == null) {
                        bookAdapter = new BookListAdapter(getHostActivity(), -1, itemClickListener);
                    }
                    bookAdapter.setProjects(inProgressBooks);
                    bookListView.setAdapter(bookAdapter);

                    bookListView.requestFocus();
                }
            }
        } else {
            if (getHostActivity() != null) {
                // Non-in-progress modes create the progress dialog up front; purchased mode
                // configures nothing more here and shows the dialog later through refresh.
                progressDialog = new ProgressDialog(getHostActivity());
            }
            if (!bookMode.equalsIgnoreCase("Purchased")) {
                if (bookMode.equalsIgnoreCase("FreePrintsBooks")) {  //premade books

                    // Must stay paired with the unregistration in onDestroy, which runs under the
                    // same mode test.
                    PremadeBookManager.getInstance().registerRefreshReceiver(refreshReceiver);
                    PremadeBookManager.getInstance().addListener(premadeListener);

                    lonelyTextView = (TextView) v.findViewById(R.id.lonelytext);
                    if (lonelyTextView != null) {
                        // Decided from the manager's current state before the load below has run.
                        if (!PremadeBookManager.getInstance().hasBooks()) {
                            lonelyTextView.setVisibility(View.VISIBLE);
                            bookListView.setVisibility(View.GONE);
                        } else {
                            lonelyTextView.setVisibility(View.GONE);
                            bookListView.setVisibility(View.VISIBLE);
                        }
                    }

                    bannerLayout = (FrameLayout) v.findViewById(R.id.layout_banner);
                    updateBanner();

                    // The close choice is stored in preferences, and updateBanner then keeps the
                    // banner hidden on later visits.
                    closeBannerButton = (FrameLayout) v.findViewById(R.id.btn_close);
                    closeBannerButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppPreferences.instance().putBoolean("premade_books_hasbannershown", false);
                            AppPreferences.instance().putBoolean("premade_books_tab_hasclickclose", true);
                            bannerLayout.setVisibility(View.GONE);
                        }
                    });

                    bannerGraphicLayout = (FrameLayout) v.findViewById(R.id.layout_banner_graphic);
                    // The graphic banner is hidden as soon as it is found, and hidden again in
                    // onResume and after each refresh broadcast.
                    hideInstagramBanner();
                    bannerGraphicView = (ImageView) v.findViewById(R.id.image_banner_graphic);

                    if (isLandscape()) {
                        bannerGraphicView.setImageResource(R.drawable.banner_social_mybook_landscape);
                    } else {
                        bannerGraphicView.setImageResource(R.drawable.banner_social_mybook_portrait);
                    }

                    bannerGraphicView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // A tap asks the parent WDProjectsFragment to start authorization;
                                // a parent of another type throws, and the exception is printed.
                                WDProjectsFragment projectFragment = ((WDProjectsFragment) getParentFragment());
                                projectFragment.startInstagramAuth();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    //close banner graphic view click listener
                    closeGraphicButton = (FrameLayout) v.findViewById(R.id.btn_close_graphic);
                    closeGraphicButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppPreferences.instance().putBoolean("premade_instagramlogin_hasbannershown", false);
                            AppPreferences.instance().putBoolean("premade_instagramlogin_hasclickclose", true);
                            bannerGraphicLayout.setVisibility(View.GONE);
                        }
                    });


                    // loadPremadeBooks ends in refreshAdapter, which dismisses this dialog, so the
                    // dialog only stays up until the cached list has been bound.
                    showLoadingDialog();

                    loadPremadeBooks();

                }

            }
        }

        // The tip views are looked up in every mode, so every mode's layout must contain them;
        // tip1 is given a custom typeface.
        tip1TextView = (TextView) v.findViewById(R.id.txt_premade_tip1);
        tip1TextView.setTypeface(FontManager.getInstance().getTypeface(getHostActivity(), FontManager.FontType.TradeGothicLTPro));
        tip2TextView = (TextView) v.findViewById(R.id.txt_premade_tip2);
        // The tip reads the premade manager's state whatever the mode is.
        updateTip();
        return v;
    }

    /**
     * Picks the second tip from the manager's two source counts: both above zero, only the first,
     * or only the second. For example, counts 3 and 0 choose TIP2_MYBOOKS; with no books, or both
     * counts zero, the text is left unchanged.
     */
    public void updateTip() {
        if (tip2TextView == null) return;
        List<PhotoBookManager.BookRecord> books = PremadeBookManager.getInstance().getBooks();
        if (books != null && books.size() > 0) {
            int freeprintsBooksCount = PremadeBookManager.getInstance().getFreeprintsCount();
            int instagramBooksCount = PremadeBookManager.getInstance().getInstagramCount();
            if (freeprintsBooksCount > 0 && instagramBooksCount > 0) {
                tip2TextView.setText(R.string.TXT_PREMADEBOOK_BANNER_TIP2_INSTAGRAM_AND_FREEPRINTS);
            } else if (freeprintsBooksCount > 0 && instagramBooksCount == 0) {
                tip2TextView.setText(R.string.TXT_PREMADEBOOK_BANNER_TIP2_MYBOOKS);
            } else if (freeprintsBooksCount == 0 && instagramBooksCount > 0) {
                tip2TextView.setText(R.string.TXT_PREMADEBOOK_BANNER_TIP2_INSTAGRAM_MY_PROJECTS);
            }
        }
    }

    /**
     * Switching on clears the selection and, unless a mode is already running or the tab shows
     * purchased books, puts the adapter into its initial edit state and starts the action mode;
     * switching off clears the selection and ends the mode.
     */
    public void setSelectionMode(int activePosition, boolean enabled) {
        if (enabled) {

            // reset the selection list item
            if (selectedBooks != null) {
                selectedBooks.clear();
            }

            if (actionMode != null) {
                //already started
                return;
            }

            if (bookMode.equalsIgnoreCase("Purchased")) { //purchased books

            } else {
                if (bookAdapter != null) {
                    // The edit state is set before the mode starts, so rows redraw in selection
                    // form.
                    bookAdapter.setEditMode(BaseEditableAdapter.EditMode.INITIALIZED_EDIT_MODE);
                    bookAdapter.notifyDataSetChanged();
                }
                actionMode = ((AppCompatActivity) getHostActivity()).startSupportActionMode(actionModeCallback);
            }
        } else {
            // reset the selection list item
            if (selectedBooks != null) {
                selectedBooks.clear();
            }

            if (actionMode != null) {
                finishActionMode();
                deleteModeActive = false;
            }
        }
    }

    /**
     * The row view must contain the bookcover_gray overlay.
     */
    private void setBookCoverGray(View v, boolean isShow) {
        if (v == null) {
            return;
        }
        if (isShow) {
            v.findViewById(R.id.bookcover_gray).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.bookcover_gray).setVisibility(View.GONE);
        }
    }

    private void clearSelection() {
        if (bookAdapter != null) {
            bookAdapter.setSelectedPosition(-1);
            bookAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Selects or toggles the record at position, storing the result in record.deleted and keeping
     * selectedBooks in step, with duplicates detected by bookId ignoring case. bookAdapter must be
     * non-null.
     */
    private void toggleBookSelection(View v, boolean checked, int position) {
        PhotoBookManager.BookRecord record = bookAdapter.getItem(position);

        if (v == null || record == null) {
            return;
        }

        //get the check box
        AppCompatCheckBox cb = (AppCompatCheckBox) v.findViewById(R.id.book_check);
        if (cb != null) {
            // Trace: a checked argument of true gives true; with false, a checked checkbox gives
            // false and an unchecked one gives true. The checkbox widget itself is not changed
            // here.
            checked = cb.isChecked() && !checked ? false : true;
            record.deleted = checked;

            if (checked && record != null) {
                boolean exist = false;
                // Ids are compared ignoring case, so a record matching an entry already in the
                // list by id is not added a second time.
                for (PhotoBookManager.BookRecord projectDescription : selectedBooks) {
                    if (projectDescription.bookId.equalsIgnoreCase(record.bookId)) {
                        exist = true;
                        break;
                    }
                }

                if (!exist) {
                    selectedBooks.add(record);
                }
            } else if (!checked && record != null) {
                //remove the selected one
                boolean exist = false;
                // The record is removed only when an entry with the same id is present.
                for (PhotoBookManager.BookRecord projectDescription : selectedBooks) {
                    if (projectDescription.bookId.equalsIgnoreCase(record.bookId)) {
                        exist = true;
                        break;
                    }
                }
                if (exist) {
                    selectedBooks.remove(record);
                }
            }
        }
        bookAdapter.notifyDataSetChanged();
    }

    /**
     * The parameter has the same name as the field; the action-mode callback passes the field
     * itself.
     */
    public void removeBooks(List<PhotoBookManager.BookRecord> selectedBooks) {
        // Premade mode removes the records from the in-memory list only, since the server call is
        // made by the caller. Other modes, for each record, report "DELETED" with the cart code,
        // delete the book locally and drop it from the cart.
        if (bookMode.equalsIgnoreCase("FreePrintsBooks")) {
            if (selectedBooks != null && !selectedBooks.isEmpty() && premadeBooks != null && !premadeBooks.isEmpty()) {
                for (PhotoBookManager.BookRecord record : selectedBooks) {
                    if (premadeBooks.contains(record)) {
                        premadeBooks.remove(record);
                    }
                }

            }
            // bookAdapter must be non-null here; the adapter is rebound to the shortened list.
            bookAdapter.setProjects(premadeBooks);
            bookAdapter.notifyDataSetChanged();
        } else {
            if (selectedBooks != null && !selectedBooks.isEmpty()) {
                for (PhotoBookManager.BookRecord record : selectedBooks) {
                    PhotoBookManager.getInstance().requestBookOpen("DELETED", PBCart.getInstance().getCartCode(), record.bookId);
                    PhotoBookManager.getInstance().deleteBook(record.bookId);
                    PBCart.getInstance().removeBookItem(record.bookId);
                }
            }
            bookAdapter.resetSelection();
            bookAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears the highlight, then ends the mode (which triggers onDestroyActionMode), then asks the
     * host to rebuild its options menu.
     */
    private void finishEditMode(ActionMode mode) {
        if (bookAdapter != null) {
            bookAdapter.setSelectedPosition(-1);
            bookAdapter.notifyDataSetChanged();
        }
        mode.finish();
        if (getHostActivity() != null) {
            getHostActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (displayMetrics != null) {
            // displayMetrics comes from the base class; for example, 1920x1080 enables options and
            // 1080x1920 disables them.
            optionsEnabled = (displayMetrics.widthPixels > displayMetrics.heightPixels) ? true : false;
        }

        if (bookMode.equalsIgnoreCase("Purchased")) {
            // Purchased books reload only when the single-book activity has raised its flag; the
            // flag is cleared in both cases.
            if (WDMyProjectsSingleBookActivity.refreshNeeded) {
                WDMyProjectsSingleBookActivity.refreshNeeded = false;
                refresh();
            } else {
                WDMyProjectsSingleBookActivity.refreshNeeded = false;
            }
        } else if (bookMode.equalsIgnoreCase("FreePrintsBooks")) {
            //send enterPremadeBookScreen event
            AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Premade Book", "enterPremadeBookScreen", "", (long) 1);

            WDMyProjectsSingleBookActivity.refreshNeeded = false;
            // Reset so that the refresh below reports the normal premade books as opened; a
            // refresh broadcast sets it to true to skip that report.
            premadeRefreshed = false;
            refreshState();
            updateBanner();
            hideInstagramBanner();
            updateLonelyText();
            refresh();
        } else {
            refresh();
        }
    }

    public void finishActionMode() {
        if (actionMode != null) {
            // finish triggers onDestroyActionMode, which resets the adapter and selection;
            // actionMode is also cleared here directly.
            actionMode.finish();
            actionMode = null;

            if (bookAdapter != null) {
                bookAdapter.setSelectedPosition(-1);
                bookAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (!bookMode.equalsIgnoreCase("InProgress") && isVisible()) {
                if (premadeBooks == null && premadeBooks != null
                        && (premadeBooks == null || premadeBooks.size() > 0)) {
                    showLoadingDialog();
                }
            }
        } else {
            // Becoming invisible to the user ends any selection.
            setSelectionMode(-1, false);
        }
    }

    /**
     * Creates the dialog if needed and shows the loading text; both branches set the same title,
     * and exceptions are printed rather than propagated.
     */
    private void showLoadingDialog() {
        try {
            if (progressDialog == null && getHostActivity() != null) {
                progressDialog = new ProgressDialog(getHostActivity());
            }
            if (bookMode.equalsIgnoreCase("FreePrintsBooks")) {
                progressDialog.setTitle(R.string.TXT_GETTING_HISTORY);
            } else {
                progressDialog.setTitle(R.string.TXT_GETTING_HISTORY);
            }
            progressDialog.setMessage(AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new OnlineBookAdapter from premadeBooks on every call, replacing any earlier
     * adapter, and restores the saved scroll. It then dismisses a showing dialog and sets the
     * field to null so the next user creates a fresh one.
     */
    private void refreshAdapter() {
        if (bookListView != null) {
            try {
                if (getHostActivity() != null) {

                    bookAdapter = new OnlineBookAdapter(getHostActivity(), -1, bookMode, itemClickListener);
                    bookAdapter.setProjects(premadeBooks);
                    bookListView.setAdapter(bookAdapter);
                    bookAdapter.notifyDataSetChanged();
                    bookListView.setSelectionFromTop(savedScrollPosition, savedScrollOffset);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void releaseViews() {
        // Drops the view-related references; item listeners set up after this point receive a null
        // click listener.
        actionMode = null;
        actionModeCallback = null;
        itemClickListener = null;
        bookListView = null;
    }

    /**
     * Reloads the in-progress records and shows the empty text when none are left; a missing text
     * view throws, and the exception is printed.
     */
    private void updateEmptyView() {
        try {
            inProgressBooks = PhotoBookManager.getInstance().loadBookRecords();
            lonelyTextView.setVisibility(inProgressBooks.size() <= 0 ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads according to the mode: premade reloads the list and possibly reports books as
     * opened, purchased only shows the loading dialog, and in-progress refreshes visibility and
     * clears the selection.
     */
    public void refresh() {

        if (bookMode.equalsIgnoreCase("FreePrintsBooks")) {
            showLoadingDialog();
            loadPremadeBooks();
            // Skipped when a refresh broadcast triggered this reload. Otherwise the ids of records
            // whose note is "normal" (ignoring case) are sent with status "open", and the result
            // is ignored.
            if (!premadeRefreshed) {

                // mark the normal premade books as opened
                ArrayList<String> bookIds = new ArrayList<>();
                for (PhotoBookManager.BookRecord record : premadeBooks) {
                    if (!TextUtils.isEmpty(record.note)) {
                        if (record.note.equalsIgnoreCase("normal")) {
                            bookIds.add(record.bookId);
                        }
                    }
                }
                PremadeBookManager.getInstance().updateBooksStatus(bookIds, "open", new WrendaApiClient.JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                    }

                    @Override
                    public void onError(JSONObject error) {

                    }
                });
            }
        } else if (bookMode.equalsIgnoreCase("Purchased")) {
            showLoadingDialog();
        } else {
            // The in-progress path needs the adapter that onCreateView built; without it nothing
            // is refreshed.
            if (bookAdapter != null) {
                updateEmptyView();
                if (inProgressBooks.size() <= 0) {
                    bookListView.setVisibility(View.GONE);
                } else {
                    bookListView.setVisibility(View.VISIBLE);
                }
                //finish the selection mode
                bookAdapter.resetSelection();
                bookAdapter.notifyDataSetChanged();

            }
        }
    }

    public String getBookMode() {
        return bookMode;
    }

    public void loadPremadeBooks() {

        // Takes whatever list the manager currently holds, then rebinds the list view through
        // refreshAdapter.
        premadeBooks = PremadeBookManager.getInstance().getBooks();

        refreshAdapter();
    }

    public boolean hasPremadeBooks() {
        // False both before the first load and for an empty list.
        return premadeBooks != null && !premadeBooks.isEmpty();
    }

    /** Brings the banner, the tips and the empty-list text in line with the loaded books. */
    public void updateViews() {
        // Only the premade mode assigns bannerLayout, which updateBanner uses without a null
        // check.
        updateBanner();
        updateLonelyText();
    }

    /**
     * Registered only in premade mode; each successful load rebinds the list, and failures are
     * ignored.
     */
    private PremadeBookManager.PremadeBookListener premadeListener = new PremadeBookManager.PremadeBookListener() {
        @Override
        public void onBooksLoaded(ArrayList<PhotoBookManager.BookRecord> books) {
            loadPremadeBooks();
        }

        @Override
        public void onBooksFailed(JSONObject response) {
        }
    };

    /**
     * True when the current reload came from the refresh broadcast; cleared in onResume.
     */
    private boolean premadeRefreshed = false;

    public void updateBanner() {
        // Defaults to false, so the banner shows until the close button has stored true.
        boolean hasClickClose = AppPreferences.instance().getBoolean("premade_books_tab_hasclickclose", false);
        // The banner is visible whenever close has not been recorded, whatever the unread state;
        // in every case the tip is updated afterwards.
        if (PremadeBookManager.getInstance().hasUnreadBooks() && !hasClickClose) {
            bannerLayout.setVisibility(View.VISIBLE);
        } else if (!hasClickClose) {
            bannerLayout.setVisibility(View.VISIBLE);
        } else {
            bannerLayout.setVisibility(View.GONE);
        }

        updateTip();
    }

    public boolean hideInstagramBanner() {
        // bannerGraphicLayout must be set, which only the premade branch of onCreateView does; the
        // method returns false in every case.
        bannerGraphicLayout.setVisibility(View.GONE);
        return false;
    }

    public void updateLonelyText() {
        if (lonelyTextView != null) {
            // With no premade books the list is hidden and the parent WDProjectsFragment, if that
            // is the parent, is asked to refresh its tabs.
            if (!PremadeBookManager.getInstance().hasBooks()) {
                lonelyTextView.setVisibility(View.VISIBLE);
                bookListView.setVisibility(View.GONE);

                Fragment parentFragment = (Fragment) this.getParentFragment();
                if (parentFragment instanceof WDProjectsFragment) {
                    WDProjectsFragment projectFragment = (WDProjectsFragment) parentFragment;
                    projectFragment.refreshTabs();
                }
            } else {
                lonelyTextView.setVisibility(View.GONE);
                bookListView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void refreshState() {

    }

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        // Acts only when logged in and in premade mode. It marks the reload as broadcast-driven,
        // forces a fresh load, then updates the banner, the empty text and the list; because the
        // flag is set, refresh skips the "open" report.
        @Override
        public void onReceive(Context context, Intent intent) {

            Logger.d(TAG, "mRefreshPremadeBooksListReceiver--->Successfully");

            if (AccountManager.hasLogin()) {
                if (bookMode.equalsIgnoreCase("FreePrintsBooks")) {
                    premadeRefreshed = true;
                    PremadeBookManager.getInstance().loadBooks(new PremadeBookManager.PremadeBookListener() {
                        @Override
                        public void onBooksLoaded(ArrayList<PhotoBookManager.BookRecord> books) {
                            refreshState();
                            updateBanner();
                            hideInstagramBanner();
                            updateLonelyText();
                            refresh();
                        }

                        @Override
                        public void onBooksFailed(JSONObject response) {
                        }
                    }, true);
                }
            }
        }
    };

    private void downloadBook(String bookId, String bookVersion) {
        // The shared dialog is reused if present; getHostActivity must not be null when one has to
        // be created.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getHostActivity());
        }
        progressDialog.setTitle(AppStrings.getString(R.string.DLG_TITLE_PREMADE_BOOK));
        progressDialog.setMessage(AppStrings.getString(R.string.DLG_TEXT_PREMADE_BOOK));
        progressDialog.show();

        // On success, any "warning" in the response is shown as a toast and the book is built from
        // the response; once it is ready, the dialog closes, an analytics event is sent, and the
        // designer opens with "premade" as the previous screen.
        WrendaApiClient.getsInstance().preMadeBook(bookId, new WrendaApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.has("warning")) {
                        ToastHelper.makeText(getHostActivity(), response.optString("warning"), Toast.LENGTH_LONG).show();
                    }
                    loadBookFromJson(response, bookVersion, new PhotoBook.PhotoBookListener() {
                        @Override
                        public void onReady(PhotoBook result) {
                            dismissProgress();

                            try {
                                PhotoBook currentBook = PhotoBookManager.getInstance().getCurrentBook();
                                if (currentBook != null) {
                                    String bookID = currentBook.getPremadeBookId();
                                    //send downloadBook event
                                    AnalyticsTracker.sendEvent(PurpleRainApp.getLastInstance(), "Premade Book", "downloadBook", "bookID=" + bookID, (long) 1);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                PhotobookLogger.sendExceptionToGA(e);
                            }

                            Activity activity = getHostActivity();
                            if (activity != null) {
                                Intent intent = new Intent(activity, WDDesignPhotoBookActivity.class);
                                intent.putExtra("designphotobook_previous_screen", "premade");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                startActivity(intent);
                                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(JSONObject error) {
                dismissProgress();
                if (getHostActivity() != null) {
                    // Server errors show the HttpHelper message as a toast once the dialog is
                    // closed.
                    ToastHelper.makeText(getHostActivity(), error.optString(HttpHelper.MESSAGE_KEY), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Falls back to the parent fragment's activity when this fragment's getActivity returns null;
     * either can still be null.
     */
    private FragmentActivity getHostActivity() {
        FragmentActivity activity = getActivity();
        if (activity == null && getParentFragment() != null) {
            activity = getParentFragment().getActivity();
        }

        return activity;
    }

    /**
     * Reads the "premade_photobook" object. After addOnlineBook, the manager's current book must
     * be non-null, because it is given the version string and saved at once.
     */
    private void loadBookFromJson(JSONObject json, final String bookVersion, final PhotoBook.PhotoBookListener listener) {
        JSONObject bookJson = json.optJSONObject("premade_photobook");
        PhotoBookManager.getInstance().addOnlineBook(bookJson, true, true, listener);
        PhotoBookManager.getInstance().getCurrentBook().setBookVersion(bookVersion);
        PhotoBookManager.getInstance().getCurrentBook().saveToStorage();
    }

    private void dismissProgress() {
        // While the host is finishing the dialog is left as it is; otherwise it is dismissed and
        // the field cleared.
        if (getHostActivity() != null && getHostActivity().isFinishing()) {
            return;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == WDMyProjectsSingleBookActivity.REQUEST_CODE) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {

                    if (bundle.containsKey("NewBookName")) {

                    }
                }
            }
        }
    }

    public void showProgress(String title, String message) {
        // Reuses the existing dialog; if it is null the exception is logged and nothing is shown.
        try {
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.show();
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    public void hideProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    /**
     * Shows a network or server error dialog with a retry option.
     */
    private void showServerErrorDialog() {
        // The message names a network problem when no connection is available and a server problem
        // otherwise. "Later" only closes the dialog; "again" waits 300 ms, shows progress and
        // calls DeveloperPreference.update, which reports back through onDone.
        try {
            String text = "";
            if (!DisplayUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                text = AppStrings.getString(R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR);
            } else {
                text = AppStrings.getString(R.string.DLG_TEXT_FREEPRINTS_SERVER_ERROR);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.strGetPriceErrorTitle)
                    .setMessage(text)
                    .setNegativeButton(R.string.strGetPriceErrorLater, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setPositiveButton(R.string.strGetPriceErrorAgain, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    showProgress(AppStrings.getString(R.string.DLG_TITLE_CONNTECTING_TO_SERVER), AppStrings.getString(R.string.TXT_GETTING_HISTORY_MSG));
                                    DeveloperPreference.update(WDMyProjectBookListFragment.this);
                                }
                            };
                            handler.postDelayed(runnable, 300);
                        }
                    });
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDone() {
        try {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        hideProgress();
                        if (DeveloperPreference.isReady()) {
                            openBookInDesigner(pendingBookId);
                        } else {
                            showServerErrorDialog();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            handler.postDelayed(runnable, 300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openBookInDesigner(String bookID) {
        // An empty id is logged and nothing opens.
        if (TextUtils.isEmpty(bookID)) {
            Logger.e(TAG, "gotoDesignBookScreen--->bookID==null!");
            return;
        }

        // check whether the photobook is already in the cart
        if (PBCart.getInstance().containsBookItem(bookID)) {
            HomeFragment.showChooseDialog((WDMyProjectsActivity) activity, bookID, new Runnable() {
                @Override
                public void run() {
                }
            });
            return;
        } else {
            // Otherwise the book is opened in the manager, and the designer starts with CLEAR_TOP;
            // the previous-screen extra is "premade" when a premade id is set, "reorder" when only
            // a reorder id is set, and absent when neither is.
            PhotoBookManager.getInstance().openBook(bookID);
            //go to design screen
            Intent intent = new Intent(activity, WDDesignPhotoBookActivity.class);
            PhotoBook currentBook = PhotoBookManager.getInstance().getBookById(bookID);
            if (currentBook != null) {
                String premadeBookID = currentBook.getPremadeBookId();
                String reorderBookID = currentBook.getReorderBookId();
                if (!TextUtils.isEmpty(premadeBookID)) {
                    intent.putExtra("designphotobook_previous_screen", "premade");
                } else if (!TextUtils.isEmpty(reorderBookID)) {
                    intent.putExtra("designphotobook_previous_screen", "reorder");
                }
            }
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
    }
}
