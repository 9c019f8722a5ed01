/*
 * Checks that a theme parsed by ImageLoader is stored so that a later ImageLoader reads it back,
 * and that a newer theme overwrites the stored values without adding rows.
 */
package sts.molodezhka.helpers.loader;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import sts.molodezhka.App;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DBConnectorTest {

    /** J4: a newer theme replaces the stored one row for row, and a new loader (a new store) reads it. */
    @Test
    public void themeOutlivesTheStoreAndIsUpdatedInPlace() throws Exception {
        App.servers();
        App.network(true, true);
        Context context = RuntimeEnvironment.getApplication();
        // The theme JSON comes from the test server; each ImageLoader below is a fresh instance
        // over the same context.
        JSONObject theme = new JSONObject(App.get("http://mobilecms.example/Push/GetDynamicParameters?projectId=1"));
        new ImageLoader(context).parseJson(theme);
        // Same theme with a later LastUpdate and one changed colour, parsed by a second loader.
        new ImageLoader(context).parseJson(theme.put("LastUpdate", "2026-12-02 10:00").put("ListColorBackground", "123456"));

        ImageLoader loader = new ImageLoader(context);
        // Bitmaps are downloaded and waited for before any value is read back.
        loader.downloadAllBitmaps();
        loader.waitFor();
        // The stored hex "123456" is read with full alpha added, giving 0xff123456.
        assertEquals(0xff123456, loader.getColorIntByKey(Utils.JsonTag.ListColorBackground));
        // A key the update left alone keeps the first theme's value.
        assertEquals(0xffd84315, loader.getColorIntByKey(Utils.JsonTag.ListColorBorder));

        // A set, so a tag named in more than one array counts once; the row count must equal it,
        // one row per tag after the update.
        Set<String> tags = new HashSet<String>(Arrays.asList(Utils.picture));
        tags.addAll(Arrays.asList(Utils.color));
        tags.addAll(Arrays.asList(Utils.string));
        DBConnector db = new DBConnector(context);
        db.openDB();
        assertEquals(tags.size(), db.selectAll().size());
        db.closeDB();
    }
}
