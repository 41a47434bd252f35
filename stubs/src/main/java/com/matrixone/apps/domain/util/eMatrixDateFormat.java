/* Stand-in for the ENOVIA API (written from the library's callers; 3DSpace provides the real class). */
package com.matrixone.apps.domain.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import standin.EnoviaDatabase;

public class eMatrixDateFormat {
    public static Date getJavaDate(String date) {
        try {
            return new SimpleDateFormat(EnoviaDatabase.DATE_FORMAT, Locale.US).parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
