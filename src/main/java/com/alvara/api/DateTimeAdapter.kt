/*
 * Converts JSON date-time strings, read as UTC times in ISO local format, into LocalDateTime in
 * the system default zone and back again. Moshi calls the two methods through their annotations.
 */
package com.alvara.api

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter

class DateTimeAdapter {

    @FromJson
    fun fromJson(json: String): LocalDateTime {
        // For example, "2020-01-01T12:00:00" with a default zone of UTC+2 becomes 14:00 local
        // time.
        return LocalDateTime.parse(json, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            .atZone(ZoneOffset.UTC)
            .withZoneSameInstant(ZoneId.systemDefault())
            .toLocalDateTime()
    }

    @ToJson
    fun toJson(datetime: LocalDateTime): String {
        return datetime.atZone(ZoneId.systemDefault())
            .withZoneSameInstant(ZoneOffset.UTC)
            .toLocalDateTime()
            .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
    }
}
