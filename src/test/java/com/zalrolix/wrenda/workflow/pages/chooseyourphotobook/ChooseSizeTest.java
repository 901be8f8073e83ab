/*
 * Checks the size screen that the designer's checkout opens. It has three size rows whose twelve
 * texts sit below the action bar without overlapping. Choosing a size sets the print type of both
 * the book and its cart item, and when signed out the next step is sign-in. The book comes from
 * DesignPhotoBookTest.startAndPickBook on the shared backend, and the server's settings are
 * awaited before the designer opens.
 */
package com.zalrolix.wrenda.workflow.pages.chooseyourphotobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrolix.wrenda.info.AccountManager;
import com.zalrolix.wrenda.info.DeveloperPreference;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DesignPhotoBookTest;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrendafr.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChooseSizeTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        DesignPhotoBookTest.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        DesignPhotoBookTest.stopBackend();
    }

    /** The cart and the account are kept for the whole process; later tests start without them. */
    @After
    public void signOutAndEmptyTheCart() {
        AccountManager.logoutByUser();
        PBCart.getInstance().clearAllItems();
    }

    /**
     * Up to 200 rounds, about 20 seconds of real time. Unlike AddPagesDialogTest.waitFor, it
     * asserts nothing, so the caller goes on even if the condition never held.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void anotherSizeChosenGoesToTheBooksCartItem() throws Exception {
        // The device holds no other project: books that earlier tests of this process saved have
        // layouts this run's library lacks, and the size screen's Next stops at those.
        PhotoBookManager.getInstance().deleteLoadedBooks();
        PhotoBook book = DesignPhotoBookTest.startAndPickBook(3);
        // The first start brings the server's settings (the price tables among them) itself.
        waitFor(DeveloperPreference::isReady);

        // The designer's checkout opens the size screen.
        WDDesignPhotoBookActivity designer = Robolectric.buildActivity(WDDesignPhotoBookActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Checkout is triggered through the options menu by that item id.
        shadowOf(designer).clickMenuItem(R.string.TXT_CHECKOUT);
        Intent intent = shadowOf(designer).getNextStartedActivity();
        // The size screen is built from the intent the designer started.
        WDChooseYourPhotoBookAcitivity sizes = Robolectric.buildActivity(WDChooseYourPhotoBookAcitivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // The third size (the large hard cover of a rectangular book) is chosen, then Next.
        LinearLayout sizeList = sizes.findViewById(R.id.content_layout);
        assertEquals(3, sizeList.getChildCount());
        // The rows' texts (size, cover, price, pages) show apart from each other, below the bar.
        List<Rect> texts = new ArrayList<>();
        // find is used only to walk every view. The predicate collects and checks texts and always
        // returns false, so the walk never stops early.
        DesignPhotoBookTest.find(sizeList, view -> {
            if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
                int[] at = new int[2];
                view.getLocationInWindow(at);
                // The text's rectangle in window coordinates. For example, a 200 x 50 text at (40,
                // 300) spans to (240, 350).
                Rect text = new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
                // A window y at or below the action bar's height means the text starts under the
                // bar.
                assertTrue(at[1] >= sizes.getActionBar().getHeight());
                // Rect.intersects is true only for an overlap of positive area, so texts that
                // touch at an edge still pass.
                assertFalse(texts.stream().anyMatch(other -> Rect.intersects(other, text)));
                texts.add(text);
            }
            return false;
        });
        // Three rows of four texts each give twelve.
        assertEquals(12, texts.size());
        // Row index 2 is the third size.
        sizeList.getChildAt(2).performClick();
        shadowOf(sizes).clickMenuItem(R.string.navigate_next);

        assertEquals(PhotoBook.PrintType.LargeHard, book.getPrintType());
        // The cart item is looked up by the book's id and must carry the same print type.
        assertEquals(PhotoBook.PrintType.LargeHard, PBCart.getInstance().getBookItem(book.getBookId()).getPrintType());
        // Signed out, the order goes on through sign-in.
        assertEquals(SigninActivity.class.getName(), shadowOf(sizes).getNextStartedActivity().getComponent().getClassName());
    }
}
