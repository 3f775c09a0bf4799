/*
 * Holds the string keys for app configuration entries as public constants, so callers share one
 * spelling of each key. The class has only static final fields and no behaviour. The fields are
 * compile-time constant strings, so Java copies their values into the classes that read them, and
 * a changed value takes effect there only after those classes are recompiled. From the top down to
 * RENAME_RESTO_AS_FACILITY every value equals its field name. In the POS_ groups the field names
 * use a POS_ prefix and mixed case, while the values are shorter upper-case forms, so lookups must
 * go by the value and never by the field name.
 */
package com.elvania.pml.appconfigmap.service;

/**
 * Declares nothing but static constants, so no code needs an instance of it.
 */
public class AppConfigMapConstants {

    /**
     * In the APP_CUST_ group each value is identical to its field name. A field can be renamed
     * without touching stored data only if its string value is kept as it is.
     */
    public static final String APP_CUST_BODY_TEXT_COLOR = "APP_CUST_BODY_TEXT_COLOR";
    public static final String APP_CUST_THEME_COLOR_ALT = "APP_CUST_THEME_COLOR_ALT";
    public static final String APP_CUST_FORM_COLOR = "APP_CUST_FORM_COLOR";
    public static final String APP_CUST_HEADER_TEXT_COLOR_ALT = "APP_CUST_HEADER_TEXT_COLOR_ALT";
    public static final String APP_CUST_HEADER_TEXT_COLOR = "APP_CUST_HEADER_TEXT_COLOR";
    public static final String APP_CARRY_OUT_BUTTON_LABEL = "APP_CARRY_OUT_BUTTON_LABEL";
    public static final String APP_FOR_FUTURE_BUTTON_LABEL = "APP_FOR_FUTURE_BUTTON_LABEL";
    public static final String APP_CUST_BACKGROUND_COLOR = "APP_CUST_BACKGROUND_COLOR";
    public static final String APP_CUST_THEME_COLOR = "APP_CUST_THEME_COLOR";
    public static final String APP_CUST_THEME_COLOR_CONTRAST = "APP_CUST_THEME_COLOR_CONTRAST";
    /**
     * This value has no underscore between DRAWER and COLOR, unlike APP_CUST_DRAWER_ICON_COLOR
     * below, and a stored key must match it exactly.
     */
    public static final String APP_CUST_DRAWERCOLOR = "APP_CUST_DRAWERCOLOR";
    public static final String APP_CUST_DRAWERCOLOR_PRESSED = "APP_CUST_DRAWERCOLOR_PRESSED";
    public static final String APP_CUST_DRAWER_ICON_COLOR = "APP_CUST_DRAWER_ICON_COLOR";
    public static final String APP_CUST_PRICE_LABEL_COLOR = "APP_CUST_PRICE_LABEL_COLOR";
    public static final String APP_CUST_DIRECTION_URL = "APP_CUST_DIRECTION_URL";
    public static final String APP_CUST_DASHBOARD_SCROLLVIEW = "APP_CUST_DASHBOARD_SCROLLVIEW";

    /**
     * These button-label keys follow the same rule: each value equals its field name.
     */
    public static final String APP_ASAP_BUTTON_LABEL = "APP_ASAP_BUTTON_LABEL";
    public static final String APP_DINE_IN_BUTTON_LABEL = "APP_DINE_IN_BUTTON_LABEL";
    public static final String APP_DELIVERY_BUTTON_LABEL = "APP_DELIVERY_BUTTON_LABEL";

    /**
     * The APP_DESKTOP_ keys are plain strings equal to their names. Nothing in this class ties
     * them to the APP_CUST_ keys, so each group is looked up separately.
     */
    public static final String APP_DESKTOP_SCREEN_SIZE = "APP_DESKTOP_SCREEN_SIZE";
    public static final String APP_DESKTOP_CONTRAST_COLOR = "APP_DESKTOP_CONTRAST_COLOR";
    public static final String APP_DESKTOP_HEADER_BGCOLOR = "APP_DESKTOP_HEADER_BGCOLOR";
    public static final String APP_DESKTOP_HEADER_TEXTCOLOR = "APP_DESKTOP_HEADER_TEXTCOLOR";
    public static final String APP_DESKTOP_MAIN_BGCOLOR = "APP_DESKTOP_MAIN_BGCOLOR";
    public static final String APP_DESKTOP_MAIN_TEXTCOLOR = "APP_DESKTOP_MAIN_TEXTCOLOR";

    /**
     * The RESTAURANT_HOME_ keys come in fixed numbered sets (SUBTEXT1–2, PARA1–3, IMAGE1–3). A
     * further slot needs its own new constant, because nothing here builds keys from a number.
     */
    public static final String RESTAURANT_HOME_BUTTONS = "RESTAURANT_HOME_BUTTONS";
    public static final String RESTAURANT_HOME_BGCOLOR = "RESTAURANT_HOME_BGCOLOR";
    public static final String RESTAURANT_HOME_MENUFONTCOLOR = "RESTAURANT_HOME_MENUFONTCOLOR";
    public static final String RESTAURANT_HOME_TEXTCOLOR = "RESTAURANT_HOME_TEXTCOLOR";
    
    public static final String RESTAURANT_HOME_MAINTEXT = "RESTAURANT_HOME_MAINTEXT";
    public static final String RESTAURANT_HOME_SUBTEXT1 = "RESTAURANT_HOME_SUBTEXT1";
    public static final String RESTAURANT_HOME_SUBTEXT2 = "RESTAURANT_HOME_SUBTEXT2";
    public static final String RESTAURANT_HOME_PARA1 = "RESTAURANT_HOME_PARA1";
    public static final String RESTAURANT_HOME_PARA2 = "RESTAURANT_HOME_PARA2";
    public static final String RESTAURANT_HOME_PARA3 = "RESTAURANT_HOME_PARA3";
    public static final String RESTAURANT_HOME_IMAGE1 = "RESTAURANT_HOME_IMAGE1";
    public static final String RESTAURANT_HOME_IMAGE2 = "RESTAURANT_HOME_IMAGE2";
    public static final String RESTAURANT_HOME_IMAGE3 = "RESTAURANT_HOME_IMAGE3";
    
    /**
     * This key and the two below have no group prefix and are matched by their exact string.
     */
    public static final String SHOW_HEAD_COUNT = "SHOW_HEAD_COUNT";


    public static final String DYNAMIC_DASHBOARD_IMAGES = "DYNAMIC_DASHBOARD_IMAGES";
    public static final String RENAME_RESTO_AS_FACILITY = "RENAME_RESTO_AS_FACILITY";

    
    //POS App Config Items
    public static final String POS_APP_CONFIG_AllowBillingToWaiter = "APP_CONFIG_ALLOW_BILLING_TO_WAITER";
    /**
     * From here on the field name and the value differ. For example,
     * POS_APP_CONFIG_ShowOtherCategoryGroup maps to APP_CONFIG_SHOW_OTHER_CAT_GROUP, so searching
     * stored data by the field name will not find the entry.
     */
    public static final String POS_APP_CONFIG_ShowOtherCategoryGroup = "APP_CONFIG_SHOW_OTHER_CAT_GROUP";
    public static final String POS_APP_CONFIG_SetNewOrdNotifRingtone = "APP_CONFIG_NEWORDNOTIF_RINGTONE";
    public static final String POS_APP_CONFIG_PrinterTimeoutInSeconds = "APP_CONFIG_PRINTER_TIMEOUT_IN_SEC";
    public static final String POS_APP_CONFIG_ShowTableCapacity = "APP_CONFIG_SHOW_TABLE_CAPACITY";
    public static final String POS_APP_CONFIG_ShowPrintedOrderInClosedOrder = "APP_CONFIG_SHOW_PRINTED_ORD_IN_CLOSED_ORDER";
    public static final String POS_APP_CONFIG_AllowCloseOrdWithoutTip = "APP_CONFIG_ALLOW_CLOSE_ORD_WITHOUT_TIP";
    public static final String POS_APP_CONFIG_ShowNewMenuScreen = "APP_CONFIG_SHOW_NEW_MENU_SCREEN";
    public static final String POS_APP_CONFIG_PrintKitchenReceipt = "APP_CONFIG_PRINT_KITCHEN_RCPT";
    public static final String POS_APP_CONFIG_SendPrintRcptEmail = "APP_CONFIG_SEND_PRINT_RCPT_EMAIL";
    public static final String POS_APP_CONFIG_GiftCardFeature = "APP_CONFIG_GIFTCARD_FEATURE";
    public static final String POS_APP_CONFIG_CateringOrdFeature = "APP_CONFIG_CATERING_ORD_FEATURE";
    public static final String POS_APP_CONFIG_QuickAddMenuFeature = "APP_CONFIG_QUICK_ADD_MENU_FEATURE";
    public static final String POS_APP_CONFIG_ShowAllMenuButton = "APP_CONFIG_SHOW_ALL_MENU_BUTTON";
    public static final String POS_APP_CONFIG_ShowWatermark = "APP_CONFIG_SHOW_WATERMARK";
    public static final String POS_APP_CONFIG_CustomerFeature = "APP_CONFIG_CUSTOMER_FEATURE";
    public static final String POS_APP_CONFIG_SetFontSize4OrdCart = "APP_CONFIG_FONTSIZE_ORD_CART";
    public static final String POS_APP_CONFIG_RunBackgroundTaskParallel = "APP_CONFIG_RUN_BACKGROUNDTASK_PARALLEL";
    public static final String POS_APP_CONFIG_DataSyncServiceFreqInMin = "APP_CONFIG_DATA_SYNC_FREQ_IN_MIN";
    public static final String POS_APP_CONFIG_PrintPdfReceipt = "APP_CONFIG_PRINT_PDF_RCPT";
    public static final String POS_APP_CONFIG_PrintInvoice = "APP_CONFIG_PRINT_INVOICE";
    public static final String POS_APP_CONFIG_BARCODE_SCANNER_Inventory = "APP_CONFIG_BC_SCANNER_4_INVENTORY";
    public static final String POS_APP_CONFIG_SetScreenOrientation = "APP_CONFIG_SCREEN_ORIENTATION";
    public static final String POS_APP_CONFIG_ApplyTaxOnGCInOrder = "APP_CONFIG_APPLYTAX_ON_GC_IN_ORDER";
    public static final String POS_APP_CONFIG_InventoryModule = "APP_CONFIG_INVENTORY_MODULE";
    public static final String POS_APP_CONFIG_CameraSetting = "APP_CONFIG_CAMERA_SETTING";
    public static final String POS_APP_CONFIG_NewOrderSyncDelay = "APP_CONFIG_NEW_ORD_SYNC_DELAY";
    public static final String POS_APP_CONFIG_AppTestMode = "APP_CONFIG_APP_TEST_MODE";
    /**
     * This key and the next are the only ones in the group whose values contain DONOT. They are
     * separate entries, so each must be set on its own.
     */
    public static final String POS_APP_CONFIG_DoNotDownloadPrinterConfigFrmCloud = "APP_CONFIG_DONOT_DOWNLOAD_PRINTER_CONFIG_FRM_CLOUD";
    public static final String POS_APP_CONFIG_DoNotPushPrinterConfig2Cloud = "APP_CONFIG_DONOT_PUSH_PRINTER_CONFIG_2_CLOUD";
    
    
    //POS Tip Config
    public static final String POS_TIP_Configurations = "APP_TIP_CONFIG";
    
    
    //Order Config Items
    public static final String POS_ORD_CONFIG_PrintCustNameInRcpt = "ORD_CONFIG_PRINT_CUSTNAME_RCPT";
    /**
     * The order keys use the ORD_CONFIG_ prefix in their values, whatever their field names say.
     */
    public static final String POS_ORD_CONFIG_PrintModfOptQueInRcpt = "ORD_CONFIG_PRINT_MODF_QUE_RCPT";
    public static final String POS_ORD_CONFIG_ShowModfOptionAndPrice = "ORD_CONFIG_SHOW_MODF_OPT_AND_PRICE";
    public static final String POS_ORD_CONFIG_ReqPhNoAtStartOfOrder = "ORD_CONFIG_REQ_PHNO";
    public static final String POS_ORD_CONFIG_SHOW_APPLY_TIP = "ORD_CONFIG_SHOW_APPLY_TIP";
    public static final String POS_ORD_CONFIG_ShowOrdNotesTagsInCustRcpt = "ORD_CONFIG_SHOW_ORDNOTES_TAG_RCPT";
    public static final String POS_ORD_CONFIG_SHOW_APPLY_LoyaltyPoint = "ORD_CONFIG_SHOW_APPLY_LP";
    /**
     * The value ends in the mixed-case "Coupon", unlike the other upper-case values. String equals
     * is case-sensitive, so stored keys must use the same case.
     */
    public static final String POS_ORD_CONFIG_SHOW_APPLY_Coupon  = "ORD_CONFIG_SHOW_APPLY_Coupon";

    public static final String POS_ORD_CONFIG_SendSmsAfterCloseOrd  = "ORD_CONFIG_SEND_SMS_AFTER_CLOSE_ORDER";
    public static final String POS_ORD_CONFIG_SendValidationMsg = "ORD_CONFIG_SEND_VAL_MSG";
    public static final String POS_ORD_CONFIG_PrintTipInRcpt = "ORD_CONFIG_PRINT_TIP_RCPT";
    public static final String POS_ORD_CONFIG_PrintMerchantRcpt = "ORD_CONFIG_PRINT_MERCHANT_RCPT";

}
