package com.elvania.imenu4u.pos.commonapp.db.addtionaldb;

import com.elvania.imenu4u.pos.commonapp.common.db.CommonDBHandler4MessageQueue;

/**
 * Base of the additional-DB handlers. Its tables hold message-queue rows, so it shares the row
 * reading and the day-wise CSV export (exportDayWiseDataToCSVFile) of the message-queue handlers.
 */
public class CommonAdditionalDBHandler extends CommonDBHandler4MessageQueue {
}
