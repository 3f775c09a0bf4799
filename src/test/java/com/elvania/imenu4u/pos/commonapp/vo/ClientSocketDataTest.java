/*
 * Sends a list of ClientSocketData subclass objects through an Intent extra and a Parcel and reads
 * them back under "srsclist". It checks that every field set through a setter arrives on a new
 * object of the subclass. The extra field live comes back with its constructor value, and an
 * object with nothing set gives a null device id. The extras class loader is set before reading so
 * that the nested Sub class can be found.
 */
package com.elvania.imenu4u.pos.commonapp.vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ClientSocketDataTest {

    /** Stands for ClientSocketDataExt: a subclass with a public no-arg constructor and no CREATOR. */
    public static class Sub extends ClientSocketData {
        /**
         * Not carried through the parcel: "-used" is appended before sending, and reading back
         * "fresh" shows the object was built anew.
         */
        final StringBuilder live = new StringBuilder("fresh");
    }

    @Test
    public void srsclistSurvivesAParcelAsSubclass() {
        Sub sub = new Sub();
        sub.setLocalDbId(3);
        sub.setDeviceId("WT01");
        sub.setUserName("Ann");
        sub.setConnected(true);
        sub.setConnectedTime(11L);
        sub.setCreatedTime(12L);
        sub.setDisConnectedTime(13L);
        sub.setNodeType("RN");
        sub.setState(2);
        sub.live.append("-used");
        ArrayList<Sub> list = new ArrayList<>();
        list.add(sub);
        list.add(new Sub());
        Intent intent = new Intent("wbsktstchng").putParcelableArrayListExtra("srsclist", list);

        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent back = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        back.setExtrasClassLoader(getClass().getClassLoader());
        ArrayList<Sub> got = back.getParcelableArrayListExtra("srsclist");

        assertEquals(2, got.size());
        Sub s = got.get(0);
        // The object read back is a new instance, not the one that was put in the list.
        assertTrue(s != sub);
        assertEquals(3, s.getLocalDbId());
        assertEquals("WT01", s.getDeviceId());
        assertEquals("Ann", s.getUserName());
        assertTrue(s.isConnected());
        assertEquals(11L, s.getConnectedTime());
        assertEquals(12L, s.getCreatedTime());
        assertEquals(13L, s.getDisConnectedTime());
        assertEquals("RN", s.getNodeType());
        assertEquals(2, s.getState());
        assertEquals("fresh", s.live.toString());
        assertEquals(null, got.get(1).getDeviceId());
    }
}
