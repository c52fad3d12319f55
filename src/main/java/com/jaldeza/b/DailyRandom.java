/*
 * Hands out one random number per calendar day and stores it under a key built from today's date.
 * Every call on the same day therefore returns the same value until the date changes. The store is
 * reached through a lazily created singleton over preferences named after this class.
 */
package com.jaldeza.b;

import android.content.Context;

import com.jaldeza.tools.PrefsReader;
import com.jaldeza.tools.PrefsWriter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class DailyRandom {

    private static DailyRandom instance;

    private PrefsReader dailyCache;

    private PrefsWriter dailyStore;

    private DailyRandom(Context context) {

        dailyStore = new PrefsWriter(DailyRandom.class.getSimpleName(), context);

        dailyCache = new PrefsReader(DailyRandom.class.getSimpleName(), context);

    }

    public static DailyRandom getInstance(Context context) {

        if (instance == null) {
            instance = new DailyRandom(context.getApplicationContext());
        }

        return instance;

    }

    public int getDailyNumber(int maxRandom) {

        // The key is month-day-year in the default time zone, so a new number is drawn after local
        // midnight.
        String key = new SimpleDateFormat("MM-dd-yyyy").format(new Date());

        int dailyNumber = dailyCache.getInt(key, -1);

        // nextInt(maxRandom) yields 0 to maxRandom - 1 and never -1, which lets -1 mark that no
        // value exists yet. maxRandom must be positive, or nextInt throws
        // IllegalArgumentException. A later call on the same day returns the stored value whatever
        // maxRandom it passes.
        if (dailyNumber == -1) {

            Random random = new Random();

            dailyNumber = random.nextInt(maxRandom);

            dailyStore.putInt(key, dailyNumber);

            return dailyNumber;

        }

        return dailyNumber;

    }

}
