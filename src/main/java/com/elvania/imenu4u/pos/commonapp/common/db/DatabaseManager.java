/*
 * Holds the process-wide SQLiteOpenHelper for the restaurant database and the single instance of
 * each table handler. The constructor builds every handler, registers each through add, and then
 * registers itself with RestaurantAppDataBase, which is where CommonDBHandler.getDatabase takes
 * its connection from. When the database is first opened, onCreate lets each registered handler
 * create its table; after a version increase, onUpgrade hands each of them the old and new
 * version. Callers reach the handlers only through getInstance and the getters, which return the
 * same objects for the life of the process.
 */
package com.elvania.imenu4u.pos.commonapp.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvania.imenu4u.pos.commonapp.db.AliasDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.ApiRequestHistoryDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.AppConfigDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.AppStateDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.CategoryGroupDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.ChangeMasterDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.CouponDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.DeliveryAddressDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.KeyValueRefDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.MenuCategoryDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.MenuItemDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.MenuItemOptionDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.MenuStationDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.OrderCommentDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.OrderDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.OrderDetailDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.OrderManagerListDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.POSConfigMapDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.PartialPaymentDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.PrinterConfigDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.RestaurantAppDataBase;
import com.elvania.imenu4u.pos.commonapp.db.RestaurantAreaDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.RestaurantOwnerDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.RestaurantTableDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.SpecialInstructionDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.StationDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.TableHistoryDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.UnSyncDataLogDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.WaiterListDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.WaiterOrderDetailOptionDBHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The main (restaurant) database: one table per handler, created in onCreate. After
 * closeDatabaseConnection the next handler call opens the database again.
 */
public class DatabaseManager extends SQLiteOpenHelper {
	/**
	 * Created by the first getInstance call and never cleared, not even by
	 * closeDatabaseConnection.
	 */
	private static DatabaseManager instance;

	/**
	 * Registration order, which is also the order in which tables are created and upgraded.
	 */
	private final List<CommonDBHandler> handlers = new ArrayList<>();
	private final AliasDBHandler aliasDBHandler;
	private final AppConfigDBHandler appConfigDBHandler;
	private final AppStateDBHandler appStateDBHandler;
	private final CategoryGroupDBHandler categoryGroupDBHandler;
	private final ChangeMasterDBHandler changeMasterDBHandler;
	private final CouponDBHandler couponDBHandler;
	private final DeliveryAddressDBHandler deliveryAddressDBHandler;
	private final KeyValueRefDBHandler keyValueRefDBHandler;
	private final MenuCategoryDBHandler menuCategoryDBHandler;
	private final MenuItemDBHandler menuItemDBHandler;
	private final MenuItemOptionDBHandler menuItemOptionDBHandler;
	private final MenuStationDBHandler menuStationDBHandler;
	private final OrderCommentDBHandler orderCommentDBHandler;
	private final OrderDBHandler orderDBHandler;
	private final OrderDetailDBHandler orderDetailDBHandler;
	private final OrderManagerListDBHandler orderManagerListDBHandler;
	private final POSConfigMapDBHandler posConfigMapDBHandler;
	private final PartialPaymentDBHandler partialPaymentDBHandler;
	private final PrinterConfigDBHandler printerConfigDBHandler;
	private final RestaurantAreaDBHandler restaurantAreaDBHandler;
	private final RestaurantOwnerDBHandler restaurantOwnerDBHandler;
	private final RestaurantTableDBHandler restaurantTableDBHandler;
	private final SpecialInstructionDBHandler specialInstructionDBHandler;
	private final StationDBHandler stationDBHandler;
	private final TableHistoryDBHandler tableHistoryDBHandler;
	private final UnSyncDataLogDBHandler unSyncDataLogDBHandler;
	private final WaiterListDBHandler waiterListDBHandler;
	private final WaiterOrderDetailOptionDBHandler waiterOrderDetailOptionDBHandler;
	private final ApiRequestHistoryDBHandler apiRequestHistoryDBHandler;

	/**
	 * Building the helper opens no database; SQLiteOpenHelper opens it, and runs onCreate or
	 * onUpgrade, on the first getWritableDatabase or getReadableDatabase call.
	 */
	private DatabaseManager(Context context) {
		// Name and version come from RestaurantAppDataBase; raising the version makes the next
		// open call onUpgrade on every handler.
		super(context, RestaurantAppDataBase.DATABASE_NAME, null, RestaurantAppDataBase.DATABASE_VERSION);
		// Each handler is built once here and shared by every caller of its getter.
		aliasDBHandler = add(new AliasDBHandler(context));
		appConfigDBHandler = add(new AppConfigDBHandler(context));
		appStateDBHandler = add(new AppStateDBHandler(context));
		categoryGroupDBHandler = add(new CategoryGroupDBHandler(context));
		changeMasterDBHandler = add(new ChangeMasterDBHandler(context));
		couponDBHandler = add(new CouponDBHandler(context));
		deliveryAddressDBHandler = add(new DeliveryAddressDBHandler(context));
		keyValueRefDBHandler = add(new KeyValueRefDBHandler(context));
		menuCategoryDBHandler = add(new MenuCategoryDBHandler(context));
		menuItemDBHandler = add(new MenuItemDBHandler(context));
		menuItemOptionDBHandler = add(new MenuItemOptionDBHandler(context));
		menuStationDBHandler = add(new MenuStationDBHandler(context));
		orderCommentDBHandler = add(new OrderCommentDBHandler(context));
		orderDBHandler = add(new OrderDBHandler(context));
		orderDetailDBHandler = add(new OrderDetailDBHandler(context));
		orderManagerListDBHandler = add(new OrderManagerListDBHandler(context));
		posConfigMapDBHandler = add(new POSConfigMapDBHandler(context));
		partialPaymentDBHandler = add(new PartialPaymentDBHandler(context));
		printerConfigDBHandler = add(new PrinterConfigDBHandler(context));
		restaurantAreaDBHandler = add(new RestaurantAreaDBHandler(context));
		restaurantOwnerDBHandler = add(new RestaurantOwnerDBHandler(context));
		restaurantTableDBHandler = add(new RestaurantTableDBHandler(context));
		specialInstructionDBHandler = add(new SpecialInstructionDBHandler(context));
		stationDBHandler = add(new StationDBHandler(context));
		tableHistoryDBHandler = add(new TableHistoryDBHandler(context));
		unSyncDataLogDBHandler = add(new UnSyncDataLogDBHandler(context));
		waiterListDBHandler = add(new WaiterListDBHandler(context));
		waiterOrderDetailOptionDBHandler = add(new WaiterOrderDetailOptionDBHandler(context));
		// This handler comes from a RestaurantAppDataBase factory method instead of a constructor,
		// but add still registers it for onCreate and onUpgrade like the rest.
		apiRequestHistoryDBHandler = add(RestaurantAppDataBase.createApiRequestHistoryDBHandler(context));
		// Runs last, after all handlers exist, so the helper is handed over only once it is fully
		// built.
		RestaurantAppDataBase.setOpenHelper(this);
	}

	/**
	 * Synchronized so two threads racing on first use can't build two helpers; the application
	 * context keeps the static field from holding on to an Activity.
	 */
	public static synchronized DatabaseManager getInstance(Context context) {
		// Only the first call's context is used; the argument of later calls is ignored.
		if (instance == null)
			instance = new DatabaseManager(context.getApplicationContext());
		return instance;
	}

	/**
	 * Closes the open connection but keeps the instance, so the handlers and their getters stay
	 * valid.
	 */
	public static synchronized void closeDatabaseConnection() {
		if (instance != null)
			instance.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper runs onCreate inside a transaction when the database is new, so if one
		// handler's CREATE TABLE throws, none of the tables are kept.
		for (CommonDBHandler handler : handlers)
			handler.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every handler gets the same version pair and decides itself what to change;
		// CommonDBHandler's default changes nothing.
		for (CommonDBHandler handler : handlers)
			handler.onUpgrade(db, oldVersion, newVersion);
	}

	/**
	 * Returns its argument so each field assignment also registers the handler; a handler assigned
	 * without add would get no table in onCreate.
	 */
	private <T extends CommonDBHandler> T add(T handler) {
		handlers.add(handler);
		return handler;
	}

	/**
	 * Plain getters: each returns the handler built in the constructor, never null and never
	 * replaced.
	 */
	public AliasDBHandler getAliasDBHandler() {
		return aliasDBHandler;
	}

	public AppConfigDBHandler getAppConfigDBHandler() {
		return appConfigDBHandler;
	}

	public AppStateDBHandler getAppStateDBHandler() {
		return appStateDBHandler;
	}

	public CategoryGroupDBHandler getCategoryGroupDBHandler() {
		return categoryGroupDBHandler;
	}

	public ChangeMasterDBHandler getChangeMasterDBHandler() {
		return changeMasterDBHandler;
	}

	public CouponDBHandler getCouponDBHandler() {
		return couponDBHandler;
	}

	public DeliveryAddressDBHandler getDeliveryAddressDBHandler() {
		return deliveryAddressDBHandler;
	}

	public KeyValueRefDBHandler getKeyValueRefDBHandler() {
		return keyValueRefDBHandler;
	}

	public MenuCategoryDBHandler getMenuCategoryDBHandler() {
		return menuCategoryDBHandler;
	}

	public MenuItemDBHandler getMenuItemDBHandler() {
		return menuItemDBHandler;
	}

	public MenuItemOptionDBHandler getMenuItemOptionDBHandler() {
		return menuItemOptionDBHandler;
	}

	public MenuStationDBHandler getMenuStationDBHandler() {
		return menuStationDBHandler;
	}

	public OrderCommentDBHandler getOrderCommentDBHandler() {
		return orderCommentDBHandler;
	}

	public OrderDBHandler getOrderDBHandler() {
		return orderDBHandler;
	}

	public OrderDetailDBHandler getOrderDetailDBHandler() {
		return orderDetailDBHandler;
	}

	public OrderManagerListDBHandler getOrderManagerListDBHandler() {
		return orderManagerListDBHandler;
	}

	public POSConfigMapDBHandler getPOSConfigMapDBHandler() {
		return posConfigMapDBHandler;
	}

	public PartialPaymentDBHandler getPartialPaymentDBHandler() {
		return partialPaymentDBHandler;
	}

	public PrinterConfigDBHandler getPrinterConfigDBHandler() {
		return printerConfigDBHandler;
	}

	public RestaurantAreaDBHandler getRestaurantAreaDBHandler() {
		return restaurantAreaDBHandler;
	}

	public RestaurantOwnerDBHandler getRestaurantOwnerDBHandler() {
		return restaurantOwnerDBHandler;
	}

	public RestaurantTableDBHandler getRestaurantTableDBHandler() {
		return restaurantTableDBHandler;
	}

	public SpecialInstructionDBHandler getSpecialInstructionDBHandler() {
		return specialInstructionDBHandler;
	}

	public StationDBHandler getStationDBHandler() {
		return stationDBHandler;
	}

	public TableHistoryDBHandler getTableHistoryDBHandler() {
		return tableHistoryDBHandler;
	}

	public UnSyncDataLogDBHandler getUnSyncDataLogDBHandler() {
		return unSyncDataLogDBHandler;
	}

	public WaiterListDBHandler getWaiterListDBHandler() {
		return waiterListDBHandler;
	}

	public WaiterOrderDetailOptionDBHandler getWaiterOrderDetailOptionDBHandler() {
		return waiterOrderDetailOptionDBHandler;
	}

	/**
	 * Reached like the rest, although it was built by the factory method rather than a
	 * constructor.
	 */
	public ApiRequestHistoryDBHandler getApiRequestHistoryDBHandler() {
		return apiRequestHistoryDBHandler;
	}
}
