/*
 * Keeps table reservations as one JSON array string under the key tableReservations in the private
 * "iMenu4u" shared preferences. The whole list is read and rewritten on every change. Each write
 * goes through loadOthers, which drops any stored entry with the same reservation id, so creating
 * acts as an upsert and deleting as a filter. getOldTableReservations reads the same array and
 * changes nothing.
 */
package com.elvania.imenu4u.pos.commonapp.localservice;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvania.imenu4u.pos.commonapp.util.GsonUtil;
import com.elvania.imenu4u.pos.commonapp.vo.ReservationTableData;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/** Table reservations downloaded from the cloud, kept as a JSON list in the "iMenu4u" preferences. */
public class LocalTableReservationService extends CommonLocalService {

    private static final String KEY = "tableReservations";

    public LocalTableReservationService(Context context) {
        super(context);
    }

    /** Replaces a stored reservation with the same id. */
    public void createTableReservationData(ReservationTableData reservation) {
        // Stored entries with this id are removed first, so saving reservation 7 twice leaves one
        // entry for 7, the newer one, at the end of the list.
        ArrayList<ReservationTableData> list = loadOthers(reservation);
        list.add(reservation);
        store(list);
    }

    /**
     * Only the reservation id is compared, so an object with just the id set is enough to remove
     * the stored entry.
     */
    public void deleteTableReservationData(ReservationTableData reservation) {
        store(loadOthers(reservation));
    }

    /** Reservations for before the given time. */
    public ArrayList<ReservationTableData> getOldTableReservations(long beforeTime) {
        ArrayList<ReservationTableData> old = new ArrayList<>();
        // The comparison is strict: a reservation exactly at beforeTime does not count as old.
        for (ReservationTableData r : load())
            if (r.getReservationTime() < beforeTime)
                old.add(r);
        return old;
    }

    private ArrayList<ReservationTableData> loadOthers(ReservationTableData reservation) {
        ArrayList<ReservationTableData> others = new ArrayList<>();
        for (ReservationTableData r : load())
            if (r.getReservationId() != reservation.getReservationId())
                others.add(r);
        return others;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("iMenu4u", Context.MODE_PRIVATE);
    }

    private ArrayList<ReservationTableData> load() {
        // A missing key reads as "[]", so an empty store gives an empty list.
        return GsonUtil.getGson().fromJson(prefs().getString(KEY, "[]"), new TypeToken<ArrayList<ReservationTableData>>() {}.getType());
    }

    private void store(ArrayList<ReservationTableData> list) {
        // commit() writes synchronously, so the new list is stored by the time the method returns.
        prefs().edit().putString(KEY, GsonUtil.getGson().toJson(list)).commit();
    }
}
