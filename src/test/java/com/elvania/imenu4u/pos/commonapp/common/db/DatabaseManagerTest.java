/*
 * Robolectric test that closing the shared database connection does not break DatabaseManager.
 * Afterwards getInstance returns the same instance, and its order handler still reads the order
 * written before the close, so the next call opens the connection again.
 */
package com.elvania.imenu4u.pos.commonapp.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.elvania.imenu4u.pos.commonapp.db.RestaurantAppDataBase;
import com.elvania.imenu4u.pos.commonapp.vo.OrderData;
import com.elvania.syncserver.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    @Test
    public void nightlyCloseIsUndoneByTheNextCall() throws Exception {
        AppHost.reset();
        Application app = RuntimeEnvironment.getApplication();
        DatabaseManager dm = DatabaseManager.getInstance(app);
        OrderData order = new OrderData();
        order.setOrdUID("a");
        dm.getOrderDBHandler().createOrderRecord(order, true);
        // Kept so the test can show that this exact connection is the one closed.
        SQLiteDatabase before = RestaurantAppDataBase.getDatabase();

        DatabaseManager.closeDatabaseConnection();
        assertFalse(before.isOpen());
        assertSame(dm, DatabaseManager.getInstance(app));
        // Exactly one order is found: the one created above.
        assertEquals(1, dm.getOrderDBHandler().getOrderList4Sync().size());
    }
}
