/*
 * Holds one custom log line, prefixed at construction with the local time in "yyyy-MM-dd HH:mm:ss"
 * form.
 */
package com.kakao.adfit.common.report.impl;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomLogObject {
    private Date _dateTime = null;
    private String _log = "";

    public CustomLogObject(String log) {
        _dateTime = new Date();

        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // For example, "abc" becomes "[<time>] abc"; a null log gives "null".
        _log = String.format("[%s] %s", ft.format(_dateTime), log);
    }

    public Date getTimeStamp() {
        return _dateTime;
    }

    public String getLog() {
        return _log;
    }
}
