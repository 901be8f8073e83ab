package com.zalrolix.wrenda.workflow.pages.myprojects;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.home.StartLauncher;
import com.zalrolix.wrendafr.R;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WDMyProjectsActivityTest {
    @BeforeClass
    public static void startBackend() throws Exception {
        StartLauncher.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        StartLauncher.stopBackend();
    }

    /**
     * Page templates as the app keeps those it has fetched: one json file each in its template
     * folder, read back when the templates are restored.
     */
    private static void writeTemplates() throws Exception {
        File folder = new File(LayoutTemplateManager.getLayoutTemplateCachePath());
        folder.mkdirs();
        JSONObject slots = new JSONObject().put("photoslots", new JSONObject().put("photo1",
                new JSONObject().put("x", 0).put("y", 0).put("w", 1).put("h", 1)));
        String[][] templates = {{"10001", "1", "cover"}, {"10157", "1", "cover"}, {"100001", "1", "inner"},
                {"100024", "3", "inner"}, {"1001", "1", "spread"}, {"1018", "1", "spread"}};
        for (String[] template : templates) {
            JSONObject json = new JSONObject().put("id", template[0]).put("ver", template[1]).put("type", template[2])
                    .put("layouts", new JSONObject().put("normal_nocap", slots).put("bleed_nocap", slots));
            Files.write(new File(folder, template[0] + "." + template[1] + ".json").toPath(), json.toString().getBytes("UTF-8"));
        }
    }

    @Test
    public void aSavedBookIsListedAndRenamedThroughTheRenameScreen() throws Exception {
        writeTemplates();
        StartLauncher.start();
        LayoutTemplateManager.getInstance().reload(false);
        PhotoBook book = PhotoBookManager.getInstance().createEmptyBook(true, false);
        PhotoBookManager.getInstance().updateBookType(book, false);

        ActivityController<WDMyProjectsActivity> projects = Robolectric.buildActivity(WDMyProjectsActivity.class,
                new Intent().putExtra("fromWhere", "mybooks")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = projects.get().findViewById(R.id.book_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(book.getPhotoBookName(), ((TextView) row.findViewById(R.id.book_name)).getText().toString());

        row.findViewById(R.id.book_rename).performClick();
        Intent renameIntent = shadowOf(projects.get()).getNextStartedActivity();
        Activity rename = Robolectric.buildActivity(WDMyProjectsRenameActivity.class, renameIntent).setup().get();
        ((EditText) rename.findViewById(R.id.rename_edit)).setText("Summer trip");
        rename.findViewById(R.id.rename_done).performClick();
        shadowOf(projects.get()).receiveResult(renameIntent, shadowOf(rename).getResultCode(), shadowOf(rename).getResultIntent());
        projects.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Summer trip", PhotoBook.loadWithUUID(book.getBookId()).getPhotoBookName());
        row = list.getAdapter().getView(0, null, list);
        assertEquals("Summer trip", ((TextView) row.findViewById(R.id.book_name)).getText().toString());
    }

    @Test
    public void aPurchasedBookIsRenamedOnTheServer() throws Exception {
        StartLauncher.start();
        Intent intent = new Intent().putExtra("BookMode", "Purchased").putExtra("BookUID", "B-42").putExtra("BookName", "Old name");
        Activity rename = Robolectric.buildActivity(WDMyProjectsRenameActivity.class, intent).setup().get();
        ((EditText) rename.findViewById(R.id.rename_edit)).setText("Gift for Ann");
        rename.findViewById(R.id.rename_done).performClick();
        for (int i = 0; i < 200 && !rename.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }

        assertEquals("Gift for Ann", shadowOf(rename).getResultIntent().getStringExtra("NewBookName"));
        assertEquals("Gift for Ann", StartLauncher.store().books.get("B-42").get("name"));
    }
}
