/*
 * Turns raw numbers into display text (distances, durations, speeds, paces, per-10 times) and maps
 * sport, training-phase, trend, load, heart and wellness labels between English, Italian and
 * Spanish. Every method is static. Each works on its arguments plus, where used, the process
 * default locale, an Android Context's string resources or the debugLogging flag. The unit
 * formatters read Locale.getDefault() on each call to pick their unit words. formatPace and both
 * per-10 formatters hand a truncated second count to formatMinutesSeconds, which relies on
 * twoDigitSeconds for the seconds field. The label mappers run equalsIgnoreCase against fixed
 * spellings in if-else chains, so the first matching branch decides the result.
 */
package com.telmetra.hrv4training.utilities;

import android.content.Context;
import android.util.Log;

import com.telmetra.hrv4training.R;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Holds no instance state, and callers reach every member through the class name. Because every
 * field is public, static and non-final, an assignment made anywhere in the process is seen by all
 * later readers.
 */
public class TrainingFormatter {
    /**
     * These ints are plain public statics, not constants. A change made by one caller persists for
     * the rest of the process and is visible to every other reader. Being non-final, they are not
     * compile-time constants, so the compiler does not inline them and readers always get the
     * current value.
     */
    public static int rangeOneStart    =  21;
    public static int rangeTwoStart    =  22;
    public static int rangeThreeStart  =  23;
    public static int rangeFourStart   =  24;
    public static int rangeOneEnd      =  15;
    public static int maxHeartSpan     = 180;
    public static int sessionMinutes  =  30;
    public static int shortIntervalSeconds = 10;
    public static int weekDaysA        =  20;
    public static int weekDaysB        =  20;
    public static int monthsA          =  12;
    public static int sixWeekBlock     =   6;
    public static int monthsB          =  12;
    public static int smallCountA      =   3;
    public static int defaultRest      =  15;
    public static int smallCountB      =   3;
    public static int oneUnit          =   1;
    public static int unsetValue       =   0;
    public static int oneStep          =   1;
    public static int twoStep          =   2;
    public static int sevenDays        =   7;
    public static int sixtyMinutes     =  60;
    public static int fortyUnits       =  40;
    public static int twentyOneDays    =  21;
    public static int fourteenDays     =  14;
    public static int fortyPoints      =  40;
    /**
     * When set true, canonicalLoadMetric writes its raw input and its result to Logcat at info
     * level under the tag "SM". The flag is read on each call, so flipping it at runtime takes
     * effect on the next call.
     */
    public static boolean debugLogging = false;
    public static int fiftyPoints      =  50;
    public static int fiftyNinePoints  =  59;
    public static int sixtyOnePoints   =  61;
    /**
     * Like the ints above, these doubles are mutable process-wide values, and a reassignment
     * changes what every reader sees from then on.
     */
    public static double hrvScaleFactor = 0.78125;
    public static double hrvOffset = 0.08984375;
    public static boolean verboseMode = false;
    public static int levelOne     =  1;
    public static int levelTwo     =  2;
    /**
     * Day windows of the HRV trends (TrainingStatistics.updateTrends): the long one needs at least
     * 22 days to give the 15 weekly points a two-week change needs, the short one at least 22 to
     * hold the recent (days 2-11) and past (days 12-21) intensity periods. The minimum counts the
     * days with a heart rate in the long window.
     */
    public static int CONSTANT_TWENTY_TWENTYILESTONE = 60;
    public static int CONSTANT_FORTY_TWENTYILESTONE = 40;
    public static int CONSTANT_MIN_MEASUREMENTS_TRENDS_LONG_HRV = 21;
    public static int levelThree   =  3;
    public static int levelFour    =  4;
    public static int statusOne    =  1;
    public static int statusTwo    =  2;
    public static int statusThree  =  3;
    public static int statusFour   =  4;
    public static int statusFive   =  5;
    public static int statusSix    =  6;
    public static int statusSeven  =  7;
    public static int statusEight  =  8;
    public static int statusNine   =  9;
    public static int statusTen    = 10;
    public static int statusEleven = 11;
    public static int statusTwelve = 12;
    public static int statusThirteen = 13;
    public static int statusFourteen = 14;
    public static int statusFifteen = 15;
    public static int levelFourAlt   =  4;
    public static int statusSeventeen = 17;
    public static int statusEighteen = 18;
    public static int statusNineteen = 19;
    public static int statusTwenty = 20;

    /**
     * Converts meters to kilometers (divide by 1000) or miles (divide by 1609.34) and formats the
     * number with the pattern "###.#", which keeps at most one fraction digit, drops a zero
     * fraction and has no grouping separator. It then appends a unit word chosen by the default
     * language. Example: 5000 m metric gives 5.0, printed "5 kilometers". 10000 m imperial gives
     * 6.2137..., printed "6.2 miles", or "6,2 miglia" under Italian, since DecimalFormat takes its
     * decimal separator from the default locale.
     */
    public static String formatDistance(double meters, boolean isMetric)
    {
        // Nothing clamps the value before formatting, so negative meters stay negative and 0
        // prints as "0".
        double convertedDistance = meters / (isMetric ? 1000.0 : 1609.34);

        // The language is read on every call rather than cached, so a locale change while the app
        // runs affects the very next result. getLanguage returns a lowercase code such as "it";
        // the ignore-case compare only adds tolerance.
        if(Locale.getDefault().getLanguage().equalsIgnoreCase("it")){
            return  (isMetric ?

                    "" + new DecimalFormat("###.#").format(convertedDistance)
                            + " chilometri"

                    :

                    "" + new DecimalFormat("###.#").format(convertedDistance)
                            + " miglia"

            );

        }else if(Locale.getDefault().getLanguage().equalsIgnoreCase("es")){
            return  (isMetric ?

                    "" + new DecimalFormat("###.#").format(convertedDistance)
                            + " kilometros"

                    :

                    "" + new DecimalFormat("###.#").format(convertedDistance)
                            + " millas"

            );

        }else{
            // Every language other than Italian and Spanish falls through to the English unit
            // words.
            return (isMetric ?

                            "" + new DecimalFormat("###.#").format(convertedDistance)
                                    + " kilometers"

                            :

                            "" + new DecimalFormat("###.#").format(convertedDistance)
                                    + " miles"
            );
        }
    }

    /**
     * Splits a second count into whole hours and remaining minutes, each left-padded and joined by
     * a colon. Leftover seconds are dropped by integer division, not rounded. Example: 3725 s
     * gives 62 min, which is 1 h 2 min, printed "01:02". 59 s gives "00:00". Hours are not capped,
     * so 360000 s gives "100:00", three digits wide.
     */
    public static String formatDuration(int seconds)
    {
        int totalMinutes = seconds / 60;
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;
        // A zero is added only below 10, so values of 10 or more keep all their digits.
        String h = ((hours<10)?"0":"") + hours;
        String m = ((minutes<10)?"0":"") + minutes;
        return h + ":" + m;
    }

    /**
     * Normalises an activity label written in Spanish, English or Italian to its English form.
     * Each branch lists the Spanish, English and Italian spelling in that order; where languages
     * share a word the literal repeats. Matching ignores case but not accents, so "NATACIÓN"
     * matches while "Natacion" does not. The first matching branch wins, unmatched text returns
     * "", and a null argument throws NullPointerException at the first equalsIgnoreCase. Example:
     * "calcio" gives "Soccer".
     */
    public static String canonicalActivityName(String activityName) {
        String textActivityName = "";
        // Combined multi-sport labels keep their surrounding asterisks and spaces. Input must
        // carry them too, because the comparison is on the whole string with no trimming.
        if(activityName.equalsIgnoreCase("* Correr-Ciclismo *") || activityName.equalsIgnoreCase("* Running-Biking *") || activityName.equalsIgnoreCase("* Corsa-Ciclismo *")){
            textActivityName = "* Running-Biking *";

        } else if(activityName.equalsIgnoreCase("* Ciclismo-Natación *") || activityName.equalsIgnoreCase("* Biking-Swimming *") || activityName.equalsIgnoreCase("* Ciclismo-Nuoto *")){
            textActivityName = "* Biking-Swimming *";

        } else if(activityName.equalsIgnoreCase("* Correr-Natación *") || activityName.equalsIgnoreCase("* Running-Swimming *") || activityName.equalsIgnoreCase("* Corsa-Nuoto *")){
            textActivityName = "* Running-Swimming *";

        } else if(activityName.equalsIgnoreCase("Artes aéreas") || activityName.equalsIgnoreCase("Aerial arts") || activityName.equalsIgnoreCase("Arti aeree")){
            textActivityName = "Aerial arts";

        } else if(activityName.equalsIgnoreCase("Aeróbicos") || activityName.equalsIgnoreCase("Aerobics") || activityName.equalsIgnoreCase("Aerobica")){
            textActivityName = "Aerobics";

        } else if(activityName.equalsIgnoreCase("Béisbol") || activityName.equalsIgnoreCase("Baseball") || activityName.equalsIgnoreCase("Baseball")){
            textActivityName = "Baseball";

        } else if(activityName.equalsIgnoreCase("Baloncesto") || activityName.equalsIgnoreCase("Basketball") || activityName.equalsIgnoreCase("Pallacanestro")){
            textActivityName = "Basketball";

        } else if(activityName.equalsIgnoreCase("Ciclismo") || activityName.equalsIgnoreCase("Biking") || activityName.equalsIgnoreCase("Ciclismo")){
            textActivityName = "Biking";

        } else if(activityName.equalsIgnoreCase("Boxeo") || activityName.equalsIgnoreCase("Boxing") || activityName.equalsIgnoreCase("Pugilato")){
            textActivityName = "Boxing";

        } else if(activityName.equalsIgnoreCase("Físico-culturismo") || activityName.equalsIgnoreCase("Body building") || activityName.equalsIgnoreCase("Culturismo")){
            textActivityName = "Body building";

        } else if(activityName.equalsIgnoreCase("Entrenamiento con peso corporal") || activityName.equalsIgnoreCase("Body weight training") || activityName.equalsIgnoreCase("Body weight training")){
            textActivityName = "Body weight training";

        } else if(activityName.equalsIgnoreCase("Jiu-Jitsu brasileño") || activityName.equalsIgnoreCase("Brazilian jiu jitsu") || activityName.equalsIgnoreCase("Jiu jitsu Brasiliano")){
            textActivityName = "Brazilian jiu jitsu";

        } else if(activityName.equalsIgnoreCase("Escalada") || activityName.equalsIgnoreCase("Climbing") || activityName.equalsIgnoreCase("Arrampicata")){
            textActivityName = "Climbing";

        } else if(activityName.equalsIgnoreCase("Acondicionamiento") || activityName.equalsIgnoreCase("Conditioning") || activityName.equalsIgnoreCase("Condizionamento")){
            textActivityName = "Conditioning";

        } else if(activityName.equalsIgnoreCase("Críquet") || activityName.equalsIgnoreCase("Cricket") || activityName.equalsIgnoreCase("Cricket")){
            textActivityName = "Cricket";

        } else if(activityName.equalsIgnoreCase("Crossfit") || activityName.equalsIgnoreCase("Crossfit") || activityName.equalsIgnoreCase("Crossfit")){
            textActivityName = "Crossfit";

        } else if(activityName.equalsIgnoreCase("Apnea") || activityName.equalsIgnoreCase("Free diving") || activityName.equalsIgnoreCase("Apnea")){
            // "Apnea" serves as both the Spanish and the Italian word here. "Pesca in apnea" in
            // the next branch is a different whole string, so the two branches cannot collide.
            textActivityName = "Free diving";

        } else if(activityName.equalsIgnoreCase("Pesca in apnea") || activityName.equalsIgnoreCase("Fishing") || activityName.equalsIgnoreCase("Fishing")){
            textActivityName = "Fishing";

        } else if(activityName.equalsIgnoreCase("Baile") || activityName.equalsIgnoreCase("Dancing") || activityName.equalsIgnoreCase("Ballo")){
            textActivityName = "Dancing";

        } else if(activityName.equalsIgnoreCase("Entrenador elíptico") || activityName.equalsIgnoreCase("Elliptical") || activityName.equalsIgnoreCase("Ellittica")){
            textActivityName = "Elliptical";

        } else if(activityName.equalsIgnoreCase("Fitness") || activityName.equalsIgnoreCase("Fitness") || activityName.equalsIgnoreCase("Fitness")){
            textActivityName = "Fitness";

        } else if(activityName.equalsIgnoreCase("Fútbol americano") || activityName.equalsIgnoreCase("Football") || activityName.equalsIgnoreCase("Football Americano")){
            textActivityName = "Football";

        } else if(activityName.equalsIgnoreCase("Gimnasia") || activityName.equalsIgnoreCase("Gymnastics") || activityName.equalsIgnoreCase("Ginnastica")){
            textActivityName = "Gymnastics";

        } else if(activityName.equalsIgnoreCase("Golf") || activityName.equalsIgnoreCase("Golf") || activityName.equalsIgnoreCase("Golf")){
            textActivityName = "Golf";

        } else if(activityName.equalsIgnoreCase("Senderismo") || activityName.equalsIgnoreCase("Hiking") || activityName.equalsIgnoreCase("Escursionismo")){
            textActivityName = "Hiking";

        } else if(activityName.equalsIgnoreCase("Hockey") || activityName.equalsIgnoreCase("Hockey") || activityName.equalsIgnoreCase("Hockey")){
            textActivityName = "Hockey";

        } else if(activityName.equalsIgnoreCase("Patinaje de velocidad en línea") || activityName.equalsIgnoreCase("Inline Speed Skating") || activityName.equalsIgnoreCase("Pattinaggio in linea")){
            textActivityName = "Inline Speed Skating";

        } else if(activityName.equalsIgnoreCase("Judo") || activityName.equalsIgnoreCase("Judo") || activityName.equalsIgnoreCase("Judo")){
            textActivityName = "Judo";

        } else if(activityName.equalsIgnoreCase("Patinaje") || activityName.equalsIgnoreCase("Skating") || activityName.equalsIgnoreCase("Pattinaggio")){
            textActivityName = "Skating";

        } else if(activityName.equalsIgnoreCase("Kayak") || activityName.equalsIgnoreCase("Kayaking") || activityName.equalsIgnoreCase("Kayak")){
            textActivityName = "Kayaking";

        } else if(activityName.equalsIgnoreCase("Lacrosse") || activityName.equalsIgnoreCase("Lacrosse") || activityName.equalsIgnoreCase("Lacrosse")){
            textActivityName = "Lacrosse";

        } else if(activityName.equalsIgnoreCase("Artes marciales") || activityName.equalsIgnoreCase("Martial Arts") || activityName.equalsIgnoreCase("Arti Marziali")){
            textActivityName = "Martial Arts";

        } else if(activityName.equalsIgnoreCase("Artes Marciales Mixtas") || activityName.equalsIgnoreCase("MMA") || activityName.equalsIgnoreCase("MMA")){
            textActivityName = "MMA";

        } else if(activityName.equalsIgnoreCase("Esquí nórdico") || activityName.equalsIgnoreCase("Nordic Skiing") || activityName.equalsIgnoreCase("Sci Nordico")){
            textActivityName = "Nordic Skiing";

        } else if(activityName.equalsIgnoreCase("Levantamiento de potencia") || activityName.equalsIgnoreCase("Powerlifting") || activityName.equalsIgnoreCase("Powerlifting")){
            textActivityName = "Powerlifting";

        } else if(activityName.equalsIgnoreCase("Marcha atlética") || activityName.equalsIgnoreCase("Race Walking") || activityName.equalsIgnoreCase("Marcia")){
            textActivityName = "Race Walking";

        } else if(activityName.equalsIgnoreCase("Remo") || activityName.equalsIgnoreCase("Rowing") || activityName.equalsIgnoreCase("Canottaggio")){
            textActivityName = "Rowing";

        } else if(activityName.equalsIgnoreCase("Rugby") || activityName.equalsIgnoreCase("Rugby") || activityName.equalsIgnoreCase("Rugby")){
            textActivityName = "Rugby";

        } else if(activityName.equalsIgnoreCase("Carrera a pie") || activityName.equalsIgnoreCase("Running") || activityName.equalsIgnoreCase("Corsa")){
            textActivityName = "Running";

        } else if(activityName.equalsIgnoreCase("Esquí") || activityName.equalsIgnoreCase("Skiing") || activityName.equalsIgnoreCase("Sci")){
            textActivityName = "Skiing";

        } else if(activityName.equalsIgnoreCase("Salto a la cuerda") || activityName.equalsIgnoreCase("Skipping") || activityName.equalsIgnoreCase("Salto della corda")){
            textActivityName = "Skipping";

        } else if(activityName.equalsIgnoreCase("Fútbol") || activityName.equalsIgnoreCase("Soccer") || activityName.equalsIgnoreCase("Calcio")){
            textActivityName = "Soccer";

        } else if(activityName.equalsIgnoreCase("Surf") || activityName.equalsIgnoreCase("Surfing") || activityName.equalsIgnoreCase("Surf")){
            textActivityName = "Surfing";

        } else if(activityName.equalsIgnoreCase("Natación") || activityName.equalsIgnoreCase("Swimming") || activityName.equalsIgnoreCase("Nuoto")){
            textActivityName = "Swimming";

        } else if(activityName.equalsIgnoreCase("Tennis") || activityName.equalsIgnoreCase("Tennis") || activityName.equalsIgnoreCase("Tennis")){
            textActivityName = "Tennis";

        } else if(activityName.equalsIgnoreCase("Triatlón") || activityName.equalsIgnoreCase("Triathlon") || activityName.equalsIgnoreCase("Triathlon")){
            textActivityName = "Triathlon";

        } else if(activityName.equalsIgnoreCase("Voleibol") || activityName.equalsIgnoreCase("Volleyball") || activityName.equalsIgnoreCase("Pallavolo")){
            textActivityName = "Volleyball";

        } else if(activityName.equalsIgnoreCase("Caminar") || activityName.equalsIgnoreCase("Walking") || activityName.equalsIgnoreCase("Camminata")){
            textActivityName = "Walking";

        } else if(activityName.equalsIgnoreCase("Halterofilia") || activityName.equalsIgnoreCase("Weightlifting") || activityName.equalsIgnoreCase("Sollevamento pesi")){
            textActivityName = "Weightlifting";

        } else if(activityName.equalsIgnoreCase("Lucha libre profesional") || activityName.equalsIgnoreCase("Wrestling") || activityName.equalsIgnoreCase("Wrestling")){
            textActivityName = "Wrestling";

        } else if(activityName.equalsIgnoreCase("Yoga") || activityName.equalsIgnoreCase("Yoga") || activityName.equalsIgnoreCase("Yoga")){
            textActivityName = "Yoga";

        } else if(activityName.equalsIgnoreCase("Pilates") || activityName.equalsIgnoreCase("Pilates") || activityName.equalsIgnoreCase("Pilates")){
            textActivityName = "Pilates";

        } else if(activityName.equalsIgnoreCase("Spinning") || activityName.equalsIgnoreCase("Spinning") || activityName.equalsIgnoreCase("Spinning")){
            textActivityName = "Spinning";

        } else if(activityName.equalsIgnoreCase("* Altro *") || activityName.equalsIgnoreCase("* Other *") || activityName.equalsIgnoreCase("* Otro *")){
            // "* Other *" must include its asterisks and spaces to match, like the combined
            // labels.
            textActivityName = "* Other *";

        } else if(activityName.equalsIgnoreCase("Todos") || activityName.equalsIgnoreCase("All") || activityName.equalsIgnoreCase("Tutti") || activityName.equalsIgnoreCase("Todo") ){
            textActivityName = "All";
        }

        // Every branch assigns a non-empty English name, so the empty string is the only result
        // that signals no match.
        return  textActivityName;
    }

    /**
     * Maps one of a fixed set of English trend sentences to its string resource, so the text
     * appears in the app's language. Both "Maladaptation to training" and "Accumulated fatigue"
     * resolve to the same resource, trends_hrv_6. Comparison is on the whole string, ignoring only
     * case, so a sentence with extra spaces or punctuation returns "". The context is used only
     * after a match, so an unmatched trend returns "" without touching it. A null trend throws
     * NullPointerException.
     */
    public static String localizeTrend(String trend, Context context){
        if(trend.equalsIgnoreCase("No strong trend detected")){
            // getString resolves against the context's resource configuration, so this text
            // follows the app's language rather than the default-locale test used by the unit
            // formatters.
            return context.getString(R.string.trends_hrv_1);
        }else if(trend.equalsIgnoreCase("Coping well with training")){
            return context.getString(R.string.trends_hrv_2);
        }else if(trend.equalsIgnoreCase("Coping well with training, but might want to change things a bit")){
            // Matching is on the whole string, so the longer sentence beginning "Coping well with
            // training" is never caught by the shorter check above. The order of these branches
            // does not affect the result.
            return context.getString(R.string.trends_hrv_3);
        }else if(trend.equalsIgnoreCase("Having some trouble adapting to a more intense training phase")){
            return context.getString(R.string.trends_hrv_4);
        }else if(trend.equalsIgnoreCase("Maladaptation to training and increased risk of accumulating fatigue")){
            return context.getString(R.string.trends_hrv_5);
        }else if(trend.equalsIgnoreCase("Maladaptation to training")){
            return context.getString(R.string.trends_hrv_6);
        }else if(trend.equalsIgnoreCase("Accumulated fatigue")){
            return context.getString(R.string.trends_hrv_6);
        }else{
            return "";
        }
    }

    /**
     * Returns just the space-prefixed unit word that formatDistance appends, chosen by the same
     * language test. It must stay in step with formatDistance: formatDistanceValue(m, metric) +
     * distanceUnitSuffix(metric) gives the same text as formatDistance(m, metric) while the locale
     * is unchanged. Example: Spanish locale, imperial gives " millas".
     */
    public static String distanceUnitSuffix(boolean isMetric) {
        if(Locale.getDefault().getLanguage().equalsIgnoreCase("it")){
            return  (isMetric ? " chilometri" : " miglia" );

        }else if(Locale.getDefault().getLanguage().equalsIgnoreCase("es")){
            return  (isMetric ?  " kilometros" : " millas" );

        }else{
            return (isMetric ? " kilometers" : " miles" );
        }
    }

    /**
     * The number half of formatDistance, with the same divisor and the same "###.#" pattern but no
     * unit word. Example: 1500 m metric gives "1.5", and 1609.34 m imperial gives "1".
     */
    public static String formatDistanceValue(double meters, boolean isMetric) {
        double convertedDistance = meters / (isMetric ? 1000.0 : 1609.34);

        return "" + new DecimalFormat("###.#").format(convertedDistance);
    }

    /**
     * Takes a total second count and returns only the seconds within the current minute, padded to
     * two digits. Example: 125 % 60 = 5, giving "05". 59 gives "59" and 60 gives "00".
     * formatMinutesSeconds uses it for its seconds field.
     */
    public static String twoDigitSeconds(int numericValue) {
        int singleDigit = (numericValue % 60);
        String prefix = ((singleDigit < 10) ? "0" : "");

        return prefix + singleDigit;
    }

    /**
     * Mirrors canonicalActivityName but returns the Spanish name. Every branch accepts all three
     * languages, so Italian or English converts directly without normalising first. For free
     * diving and fishing the branches return the English words "Free diving" and "Fishing".
     * Unmatched input gives "", and null throws NullPointerException. Example: "Pallavolo" gives
     * "Voleibol".
     */
    public static String toSpanishActivityName(String activityName) {
        String spanishActivity = "";
        if(activityName.equalsIgnoreCase("* Corsa-Ciclismo *") || activityName.equalsIgnoreCase("* Running-Biking *") || activityName.equalsIgnoreCase("* Correr-Ciclismo *")) {
            spanishActivity = "* Correr-Ciclismo *";
        } else if(activityName.equalsIgnoreCase("* Ciclismo-Nuoto *") || activityName.equalsIgnoreCase("* Biking-Swimming *") || activityName.equalsIgnoreCase("* Ciclismo-Natación *")) {
            spanishActivity = "* Ciclismo-Natación *";
        } else if(activityName.equalsIgnoreCase("* Corsa-Nuoto *") || activityName.equalsIgnoreCase("* Running-Swimming *") || activityName.equalsIgnoreCase("* Correr-Natación *")) {
            spanishActivity = "* Correr-Natación *";
        } else if(activityName.equalsIgnoreCase("Baseball") || activityName.equalsIgnoreCase("Baseball") || activityName.equalsIgnoreCase("Béisbol")) {
            spanishActivity = "Béisbol";
        } else if(activityName.equalsIgnoreCase("Aerial arts") || activityName.equalsIgnoreCase("Arti aeree") || activityName.equalsIgnoreCase("Artes aéreas")) {
            spanishActivity = "Artes aéreas";
        } else if(activityName.equalsIgnoreCase("Aerobics") || activityName.equalsIgnoreCase("Aerobica") || activityName.equalsIgnoreCase("Aeróbicos")) {
            spanishActivity = "Aeróbicos";
        } else if(activityName.equalsIgnoreCase("Basketball") || activityName.equalsIgnoreCase("Pallacanestro") || activityName.equalsIgnoreCase("Baloncesto")) {
            spanishActivity = "Baloncesto";
        } else if(activityName.equalsIgnoreCase("Biking") || activityName.equalsIgnoreCase("Ciclismo") || activityName.equalsIgnoreCase("Ciclismo")) {
            spanishActivity = "Ciclismo";
        } else if (activityName.equalsIgnoreCase("Boxing") || activityName.equalsIgnoreCase("Pugilato") || activityName.equalsIgnoreCase("Boxeo")) {
            spanishActivity = "Boxeo";
        } else if (activityName.equalsIgnoreCase("Body building") || activityName.equalsIgnoreCase("Culturismo") || activityName.equalsIgnoreCase("Físico-culturismo")) {
            spanishActivity = "Físico-culturismo";
        } else if (activityName.equalsIgnoreCase("Body weight training") || activityName.equalsIgnoreCase("Body weight training") || activityName.equalsIgnoreCase("Entrenamiento con peso corporal")) {
            spanishActivity = "Entrenamiento con peso corporal";
        } else if (activityName.equalsIgnoreCase("Brazilian jiu jitsu") || activityName.equalsIgnoreCase("Jiu jitsu Brasiliano") || activityName.equalsIgnoreCase("Jiu-Jitsu brasileño")) {
            spanishActivity = "Jiu-Jitsu brasileño";
        } else if (activityName.equalsIgnoreCase("Climbing") || activityName.equalsIgnoreCase("Arrampicata") || activityName.equalsIgnoreCase("Escalada")) {
            spanishActivity = "Escalada";
        } else if (activityName.equalsIgnoreCase("Conditioning") || activityName.equalsIgnoreCase("Condizionamento") || activityName.equalsIgnoreCase("Acondicionamiento")) {
            spanishActivity = "Acondicionamiento";
        } else if (activityName.equalsIgnoreCase("Cricket") || activityName.equalsIgnoreCase("Cricket") || activityName.equalsIgnoreCase("Críquet")) {
            spanishActivity = "Críquet";
        } else if (activityName.equalsIgnoreCase("Crossfit") || activityName.equalsIgnoreCase("Crossfit") || activityName.equalsIgnoreCase("Crossfit")) {
            spanishActivity = "Crossfit";
        } else if (activityName.equalsIgnoreCase("Free diving") || activityName.equalsIgnoreCase("Apnea") || activityName.equalsIgnoreCase("Apnea")) {
            spanishActivity = "Free diving";
        } else if (activityName.equalsIgnoreCase("Fishing") || activityName.equalsIgnoreCase("Pesca in apnea") || activityName.equalsIgnoreCase("Fishing")) {
            spanishActivity = "Fishing";
        } else if (activityName.equalsIgnoreCase("Dancing") || activityName.equalsIgnoreCase("Ballo") || activityName.equalsIgnoreCase("Baile")) {
            spanishActivity = "Baile";
        } else if (activityName.equalsIgnoreCase("Elliptical") || activityName.equalsIgnoreCase("Ellittica") || activityName.equalsIgnoreCase("Entrenador elíptico")) {
            spanishActivity = "Entrenador elíptico";
        } else if (activityName.equalsIgnoreCase("Fitness") || activityName.equalsIgnoreCase("Fitness") || activityName.equalsIgnoreCase("Fitness")) {
            spanishActivity = "Fitness";
        } else if (activityName.equalsIgnoreCase("Football") || activityName.equalsIgnoreCase("Football Americano") || activityName.equalsIgnoreCase("Fútbol americano")) {
            spanishActivity = "Fútbol americano";
        } else if (activityName.equalsIgnoreCase("Gymnastics") || activityName.equalsIgnoreCase("Ginnastica") || activityName.equalsIgnoreCase("Gimnasia")) {
            spanishActivity = "Gimnasia";
        } else if (activityName.equalsIgnoreCase("Golf") || activityName.equalsIgnoreCase("Golf") || activityName.equalsIgnoreCase("Golf")) {
            spanishActivity = "Golf";
        } else if (activityName.equalsIgnoreCase("Hiking") || activityName.equalsIgnoreCase("Escursionismo") || activityName.equalsIgnoreCase("Senderismo")) {
            spanishActivity = "Senderismo";
        } else if (activityName.equalsIgnoreCase("Hockey") || activityName.equalsIgnoreCase("Hockey") || activityName.equalsIgnoreCase("Hockey")) {
            spanishActivity = "Hockey";
        } else if (activityName.equalsIgnoreCase("Inline Speed Skating") || activityName.equalsIgnoreCase("Pattinaggio in linea") || activityName.equalsIgnoreCase("Patinaje de velocidad en línea")) {
            spanishActivity = "Patinaje de velocidad en línea";
        } else if (activityName.equalsIgnoreCase("Judo") || activityName.equalsIgnoreCase("Judo") || activityName.equalsIgnoreCase("Judo")) {
            spanishActivity = "Judo";
        } else if (activityName.equalsIgnoreCase("Skating") || activityName.equalsIgnoreCase("Pattinaggio") || activityName.equalsIgnoreCase("Patinaje")) {
            spanishActivity = "Patinaje";
        } else if (activityName.equalsIgnoreCase("Kayaking") || activityName.equalsIgnoreCase("Kayak") || activityName.equalsIgnoreCase("Kayak")) {
            spanishActivity = "Kayak";
        } else if (activityName.equalsIgnoreCase("Lacrosse") || activityName.equalsIgnoreCase("Lacrosse") || activityName.equalsIgnoreCase("Lacrosse")) {
            spanishActivity = "Lacrosse";
        } else if (activityName.equalsIgnoreCase("Martial Arts") || activityName.equalsIgnoreCase("Arti Marziali") || activityName.equalsIgnoreCase("Artes marciales")) {
            spanishActivity = "Artes marciales";
        } else if (activityName.equalsIgnoreCase("MMA") || activityName.equalsIgnoreCase("MMA") || activityName.equalsIgnoreCase("Artes Marciales Mixtas")) {
            spanishActivity = "Artes Marciales Mixtas";
        } else if (activityName.equalsIgnoreCase("Nordic Skiing") || activityName.equalsIgnoreCase("Sci Nordico") || activityName.equalsIgnoreCase("Esquí nórdico")) {
            spanishActivity = "Esquí nórdico";
        } else if (activityName.equalsIgnoreCase("Powerlifting") || activityName.equalsIgnoreCase("Powerlifting") || activityName.equalsIgnoreCase("Levantamiento de potencia")) {
            spanishActivity = "Levantamiento de potencia";
        } else if (activityName.equalsIgnoreCase("Race Walking") || activityName.equalsIgnoreCase("Marcia") || activityName.equalsIgnoreCase("Marcha atlética")) {
            spanishActivity = "Marcha atlética";
        } else if (activityName.equalsIgnoreCase("Rowing") || activityName.equalsIgnoreCase("Canottaggio") || activityName.equalsIgnoreCase("Remo")) {
            spanishActivity = "Remo";
        } else if (activityName.equalsIgnoreCase("Rugby") || activityName.equalsIgnoreCase("Rugby") || activityName.equalsIgnoreCase("Rugby")) {
            spanishActivity = "Rugby";
        } else if (activityName.equalsIgnoreCase("Running") || activityName.equalsIgnoreCase("Corsa") || activityName.equalsIgnoreCase("Carrera a pie")) {
            spanishActivity = "Carrera a pie";
        } else if (activityName.equalsIgnoreCase("Skiing") || activityName.equalsIgnoreCase("Sci") || activityName.equalsIgnoreCase("Esquí")) {
            spanishActivity = "Esquí";
        } else if (activityName.equalsIgnoreCase("Skipping") || activityName.equalsIgnoreCase("Salto della corda") || activityName.equalsIgnoreCase("Salto a la cuerda")) {
            spanishActivity = "Salto a la cuerda";
        } else if (activityName.equalsIgnoreCase("Soccer") || activityName.equalsIgnoreCase("Calcio") || activityName.equalsIgnoreCase("Fútbol")) {
            spanishActivity = "Fútbol";
        } else if (activityName.equalsIgnoreCase("Surfing") || activityName.equalsIgnoreCase("Surf") || activityName.equalsIgnoreCase("Surf")) {
            spanishActivity = "Surf";
        } else if (activityName.equalsIgnoreCase("Swimming") || activityName.equalsIgnoreCase("Nuoto") || activityName.equalsIgnoreCase("Natación")) {
            spanishActivity = "Natación";
        } else if (activityName.equalsIgnoreCase("Tennis") || activityName.equalsIgnoreCase("Tennis") || activityName.equalsIgnoreCase("Tennis")) {
            spanishActivity = "Tennis";
        } else if (activityName.equalsIgnoreCase("Triathlon") || activityName.equalsIgnoreCase("Triathlon") || activityName.equalsIgnoreCase("Triatlón")) {
            spanishActivity = "Triatlón";
        } else if (activityName.equalsIgnoreCase("Volleyball") || activityName.equalsIgnoreCase("Pallavolo") || activityName.equalsIgnoreCase("Voleibol")) {
            spanishActivity = "Voleibol";
        } else if (activityName.equalsIgnoreCase("Walking") || activityName.equalsIgnoreCase("Camminata") || activityName.equalsIgnoreCase("Caminar")) {
            spanishActivity = "Caminar";
        } else if (activityName.equalsIgnoreCase("Weightlifting") || activityName.equalsIgnoreCase("Sollevamento pesi") || activityName.equalsIgnoreCase("Halterofilia")) {
            spanishActivity = "Halterofilia";
        } else if (activityName.equalsIgnoreCase("Wrestling") || activityName.equalsIgnoreCase("Wrestling") || activityName.equalsIgnoreCase("Lucha libre profesional")) {
            spanishActivity = "Lucha libre profesional";
        } else if (activityName.equalsIgnoreCase("Yoga") || activityName.equalsIgnoreCase("Yoga") || activityName.equalsIgnoreCase("Yoga")) {
            spanishActivity = "Yoga";
        } else if (activityName.equalsIgnoreCase("Pilates") || activityName.equalsIgnoreCase("Pilates") || activityName.equalsIgnoreCase("Pilates")) {
            spanishActivity = "Pilates";
        } else if (activityName.equalsIgnoreCase("Spinning") || activityName.equalsIgnoreCase("Spinning") || activityName.equalsIgnoreCase("Spinning")) {
            spanishActivity = "Spinning";
        } else if (activityName.equalsIgnoreCase("* Other *") || activityName.equalsIgnoreCase("* Altro *") || activityName.equalsIgnoreCase("* Otro *")) {
            spanishActivity = "* Otro *";
        } else if (activityName.equalsIgnoreCase("All") || activityName.equalsIgnoreCase("Tutti") || activityName.equalsIgnoreCase("Todo") || activityName.equalsIgnoreCase("Todos")) {
            spanishActivity = "Todo";
        }

        return  spanishActivity;
    }

    /**
     * Leaves the value unchanged when metric and otherwise divides by 0.6213727366498067, the same
     * as multiplying by about 1.609344. Example: 10 gives about 16.09. formatSpeed multiplies by
     * this same factor, so the two methods scale in opposite directions.
     */
    public static double convertDistance(double meters, boolean isMetric) {
        return meters / (isMetric ? 1.0 : 0.6213727366498067);
    }

    /**
     * Builds "m:ss" from a total second count. (value / 60) % 60 gives minutes with whole hours
     * discarded, and twoDigitSeconds supplies the padded seconds. Example: 125 gives "2:05". 3725
     * is 62 minutes, and 62 % 60 = 2, so it also prints "2:05": an hour or more wraps around.
     * Minutes are not padded, so 65 prints "1:05". formatPace, formatTimePer10 and
     * formatTimePer10WithUnit all depend on this format.
     */
    public static String formatMinutesSeconds(int numericValue) {
        String symbol = ":";
        return (numericValue / 60 % 60) + symbol + TrainingFormatter.twoDigitSeconds(numericValue);
    }

    /**
     * Mirrors canonicalActivityName but returns the Italian name, accepting any of the three
     * languages directly. Its branch order differs from the other two mappers, which is harmless
     * because no spelling appears in two branches. Where Italian uses the English word, such as
     * "Baseball", "MMA" or "Wrestling", the English text comes back. Unmatched input gives "", and
     * null throws NullPointerException.
     */
    public static String toItalianActivityName(String activityName) {
        String itActivityName = "";

        if(activityName.equalsIgnoreCase("* Corsa-Ciclismo *") || activityName.equalsIgnoreCase("* Running-Biking *") || activityName.equalsIgnoreCase("* Correr-Ciclismo *")) {
            itActivityName = "* Corsa-Ciclismo *";
        } else if(activityName.equalsIgnoreCase("* Ciclismo-Nuoto *") || activityName.equalsIgnoreCase("* Biking-Swimming *") || activityName.equalsIgnoreCase("* Ciclismo-Natación *")) {
            itActivityName = "* Ciclismo-Nuoto *";
        } else if(activityName.equalsIgnoreCase("Aerial arts") || activityName.equalsIgnoreCase("Arti aeree") || activityName.equalsIgnoreCase("Artes aéreas")) {
            itActivityName = "Arti aeree";
        } else if(activityName.equalsIgnoreCase("Aerobics") || activityName.equalsIgnoreCase("Aerobica") || activityName.equalsIgnoreCase("Aeróbicos")) {
            itActivityName = "Aerobica";
        } else if(activityName.equalsIgnoreCase("* Corsa-Nuoto *") || activityName.equalsIgnoreCase("* Running-Swimming *") || activityName.equalsIgnoreCase("* Correr-Natación *")) {
            itActivityName = "* Corsa-Nuoto *";
        } else if(activityName.equalsIgnoreCase("Baseball") || activityName.equalsIgnoreCase("Baseball") || activityName.equalsIgnoreCase("Béisbol")) {
            itActivityName = "Baseball";
        } else if(activityName.equalsIgnoreCase("Basketball") || activityName.equalsIgnoreCase("Pallacanestro") || activityName.equalsIgnoreCase("Baloncesto")) {
            itActivityName = "Pallacanestro";
        } else if(activityName.equalsIgnoreCase("Biking") || activityName.equalsIgnoreCase("Ciclismo") || activityName.equalsIgnoreCase("Ciclismo")) {
            itActivityName = "Ciclismo";
        } else if (activityName.equalsIgnoreCase("Boxing") || activityName.equalsIgnoreCase("Pugilato") || activityName.equalsIgnoreCase("Boxeo")) {
            itActivityName = "Pugilato";
        } else if (activityName.equalsIgnoreCase("Body building") || activityName.equalsIgnoreCase("Culturismo") || activityName.equalsIgnoreCase("Físico-culturismo")) {
            itActivityName = "Culturismo";
        } else if (activityName.equalsIgnoreCase("Body weight training") || activityName.equalsIgnoreCase("Body weight training") || activityName.equalsIgnoreCase("Entrenamiento con peso corporal")) {
            itActivityName = "Body weight training";
        } else if (activityName.equalsIgnoreCase("Brazilian jiu jitsu") || activityName.equalsIgnoreCase("Jiu jitsu Brasiliano") || activityName.equalsIgnoreCase("Jiu-Jitsu brasileño")) {
            itActivityName = "Jiu jitsu Brasiliano";
        } else if (activityName.equalsIgnoreCase("Climbing") || activityName.equalsIgnoreCase("Arrampicata") || activityName.equalsIgnoreCase("Escalada")) {
            itActivityName = "Arrampicata";
        } else if (activityName.equalsIgnoreCase("Conditioning") || activityName.equalsIgnoreCase("Condizionamento") || activityName.equalsIgnoreCase("Acondicionamiento")) {
            itActivityName = "Condizionamento";
        } else if (activityName.equalsIgnoreCase("Cricket") || activityName.equalsIgnoreCase("Cricket") || activityName.equalsIgnoreCase("Críquet")) {
            itActivityName = "Cricket";
        } else if (activityName.equalsIgnoreCase("Crossfit") || activityName.equalsIgnoreCase("Crossfit") || activityName.equalsIgnoreCase("Crossfit")) {
            itActivityName = "Crossfit";
        } else if (activityName.equalsIgnoreCase("Free diving") || activityName.equalsIgnoreCase("Apnea") || activityName.equalsIgnoreCase("Apnea")) {
            itActivityName = "Apnea";
        } else if (activityName.equalsIgnoreCase("Fishing") || activityName.equalsIgnoreCase("Pesca in apnea") || activityName.equalsIgnoreCase("Fishing")) {
            itActivityName = "Pesca in apnea";
        } else if (activityName.equalsIgnoreCase("Dancing") || activityName.equalsIgnoreCase("Ballo") || activityName.equalsIgnoreCase("Baile")) {
            itActivityName = "Ballo";
        } else if (activityName.equalsIgnoreCase("Elliptical") || activityName.equalsIgnoreCase("Ellittica") || activityName.equalsIgnoreCase("Entrenador elíptico")) {
            itActivityName = "Ellittica";
        } else if (activityName.equalsIgnoreCase("Fitness") || activityName.equalsIgnoreCase("Fitness") || activityName.equalsIgnoreCase("Fitness")) {
            itActivityName = "Fitness";
        } else if (activityName.equalsIgnoreCase("Football") || activityName.equalsIgnoreCase("Football Americano") || activityName.equalsIgnoreCase("Fútbol americano")) {
            itActivityName = "Football Americano";
        } else if (activityName.equalsIgnoreCase("Gymnastics") || activityName.equalsIgnoreCase("Ginnastica") || activityName.equalsIgnoreCase("Gimnasia")) {
            itActivityName = "Ginnastica";
        } else if (activityName.equalsIgnoreCase("Golf") || activityName.equalsIgnoreCase("Golf") || activityName.equalsIgnoreCase("Golf")) {
            itActivityName = "Golf";
        } else if (activityName.equalsIgnoreCase("Hiking") || activityName.equalsIgnoreCase("Escursionismo") || activityName.equalsIgnoreCase("Senderismo")) {
            itActivityName = "Escursionismo";
        } else if (activityName.equalsIgnoreCase("Hockey") || activityName.equalsIgnoreCase("Hockey") || activityName.equalsIgnoreCase("Hockey")) {
            itActivityName = "Hockey";
        } else if (activityName.equalsIgnoreCase("Inline Speed Skating") || activityName.equalsIgnoreCase("Pattinaggio in linea") || activityName.equalsIgnoreCase("Patinaje de velocidad en línea")) {
            itActivityName = "Pattinaggio in linea";
        } else if (activityName.equalsIgnoreCase("Judo") || activityName.equalsIgnoreCase("Judo") || activityName.equalsIgnoreCase("Judo")) {
            itActivityName = "Judo";
        } else if (activityName.equalsIgnoreCase("Skating") || activityName.equalsIgnoreCase("Pattinaggio") || activityName.equalsIgnoreCase("Patinaje")) {
            itActivityName = "Pattinaggio";
        } else if (activityName.equalsIgnoreCase("Kayaking") || activityName.equalsIgnoreCase("Kayak") || activityName.equalsIgnoreCase("Kayak")) {
            itActivityName = "Kayak";
        } else if (activityName.equalsIgnoreCase("Lacrosse") || activityName.equalsIgnoreCase("Lacrosse") || activityName.equalsIgnoreCase("Lacrosse")) {
            itActivityName = "Lacrosse";
        } else if (activityName.equalsIgnoreCase("Martial Arts") || activityName.equalsIgnoreCase("Arti Marziali") || activityName.equalsIgnoreCase("Artes marciales")) {
            itActivityName = "Arti Marziali";
        } else if (activityName.equalsIgnoreCase("MMA") || activityName.equalsIgnoreCase("MMA") || activityName.equalsIgnoreCase("Artes Marciales Mixtas")) {
            itActivityName = "MMA";
        } else if (activityName.equalsIgnoreCase("Nordic Skiing") || activityName.equalsIgnoreCase("Sci Nordico") || activityName.equalsIgnoreCase("Esquí nórdico")) {
            itActivityName = "Sci Nordico";
        } else if (activityName.equalsIgnoreCase("Powerlifting") || activityName.equalsIgnoreCase("Powerlifting") || activityName.equalsIgnoreCase("Levantamiento de potencia")) {
            itActivityName = "Powerlifting";
        } else if (activityName.equalsIgnoreCase("Race Walking") || activityName.equalsIgnoreCase("Marcia") || activityName.equalsIgnoreCase("Marcha atlética")) {
            itActivityName = "Marcia";
        } else if (activityName.equalsIgnoreCase("Rowing") || activityName.equalsIgnoreCase("Canottaggio") || activityName.equalsIgnoreCase("Remo")) {
            itActivityName = "Canottaggio";
        } else if (activityName.equalsIgnoreCase("Rugby") || activityName.equalsIgnoreCase("Rugby") || activityName.equalsIgnoreCase("Rugby")) {
            itActivityName = "Rugby";
        } else if (activityName.equalsIgnoreCase("Running") || activityName.equalsIgnoreCase("Corsa") || activityName.equalsIgnoreCase("Carrera a pie")) {
            itActivityName = "Corsa";
        } else if (activityName.equalsIgnoreCase("Skiing") || activityName.equalsIgnoreCase("Sci") || activityName.equalsIgnoreCase("Esquí")) {
            itActivityName = "Sci";
        } else if (activityName.equalsIgnoreCase("Skipping") || activityName.equalsIgnoreCase("Salto della corda") || activityName.equalsIgnoreCase("Salto a la cuerda")) {
            itActivityName = "Salto della corda";
        } else if (activityName.equalsIgnoreCase("Soccer") || activityName.equalsIgnoreCase("Calcio") || activityName.equalsIgnoreCase("Fútbol")) {
            itActivityName = "Calcio";
        } else if (activityName.equalsIgnoreCase("Surfing") || activityName.equalsIgnoreCase("Surf") || activityName.equalsIgnoreCase("Surf")) {
            itActivityName = "Surf";
        } else if (activityName.equalsIgnoreCase("Swimming") || activityName.equalsIgnoreCase("Nuoto") || activityName.equalsIgnoreCase("Natación")) {
            itActivityName = "Nuoto";
        } else if (activityName.equalsIgnoreCase("Tennis") || activityName.equalsIgnoreCase("Tennis") || activityName.equalsIgnoreCase("Tennis")) {
            itActivityName = "Tennis";
        } else if (activityName.equalsIgnoreCase("Triathlon") || activityName.equalsIgnoreCase("Triathlon") || activityName.equalsIgnoreCase("Triatlón")) {
            itActivityName = "Triathlon";
        } else if (activityName.equalsIgnoreCase("Volleyball") || activityName.equalsIgnoreCase("Pallavolo") || activityName.equalsIgnoreCase("Voleibol")) {
            itActivityName = "Pallavolo";
        } else if (activityName.equalsIgnoreCase("Walking") || activityName.equalsIgnoreCase("Camminata") || activityName.equalsIgnoreCase("Caminar")) {
            itActivityName = "Camminata";
        } else if (activityName.equalsIgnoreCase("Weightlifting") || activityName.equalsIgnoreCase("Sollevamento pesi") || activityName.equalsIgnoreCase("Halterofilia")) {
            itActivityName = "Sollevamento pesi";
        } else if (activityName.equalsIgnoreCase("Wrestling") || activityName.equalsIgnoreCase("Wrestling") || activityName.equalsIgnoreCase("Lucha libre profesional")) {
            itActivityName = "Wrestling";
        } else if (activityName.equalsIgnoreCase("Yoga") || activityName.equalsIgnoreCase("Yoga") || activityName.equalsIgnoreCase("Yoga")) {
            itActivityName = "Yoga";
        } else if (activityName.equalsIgnoreCase("Pilates") || activityName.equalsIgnoreCase("Pilates") || activityName.equalsIgnoreCase("Pilates")) {
            itActivityName = "Pilates";
        } else if (activityName.equalsIgnoreCase("Spinning") || activityName.equalsIgnoreCase("Spinning") || activityName.equalsIgnoreCase("Spinning")) {
            itActivityName = "Spinning";
        } else if (activityName.equalsIgnoreCase("* Other *") || activityName.equalsIgnoreCase("* Altro *") || activityName.equalsIgnoreCase("* Otro *")) {
            itActivityName = "* Altro *";
        } else if (activityName.equalsIgnoreCase("All") || activityName.equalsIgnoreCase("Tutti") || activityName.equalsIgnoreCase("Todo") || activityName.equalsIgnoreCase("Todos")) {
            itActivityName = "Tutti";
        }

        return  itActivityName;
    }

    /**
     * Scales by 3.28084 when not metric and leaves the value alone when metric. Example: 100 gives
     * 328.084, a double with no rounding. Unlike convertDistance, this one multiplies.
     */
    public static double toFeet(double meters, boolean isMetric) {
        return meters * (isMetric ? 1.0 : 3.28084);
    }

    /**
     * Maps an English, Italian or Spanish training-phase label to English. Unmatched input
     * returns "". Null input throws NullPointerException.
     */
    public static String canonicalTrainingPhase(String trainingPhase) {
        String englishTrainingPhase = "";
        if(trainingPhase.equalsIgnoreCase("Just training") || trainingPhase.equalsIgnoreCase("Allenamento") || trainingPhase.equalsIgnoreCase("Sólo entrenamiento")){
            englishTrainingPhase = "Just training";

        } else if(trainingPhase.equalsIgnoreCase("Load") || trainingPhase.equalsIgnoreCase("Carico") || trainingPhase.equalsIgnoreCase("Carga")){
            englishTrainingPhase = "Load";

        } else if(trainingPhase.equalsIgnoreCase("Deload") || trainingPhase.equalsIgnoreCase("Scarico") || trainingPhase.equalsIgnoreCase("Descarga")){
            englishTrainingPhase = "Deload";

        } else if(trainingPhase.equalsIgnoreCase("Competing") || trainingPhase.equalsIgnoreCase("Gara") || trainingPhase.equalsIgnoreCase("Competición")){
            englishTrainingPhase = "Competing";

        } else if(trainingPhase.equalsIgnoreCase("Off-season") || trainingPhase.equalsIgnoreCase("Off-season") || trainingPhase.equalsIgnoreCase("Fuera de competición")){
            englishTrainingPhase = "Off-season";

        } else if(trainingPhase.equalsIgnoreCase("Recovery") || trainingPhase.equalsIgnoreCase("Recupero") || trainingPhase.equalsIgnoreCase("Recuperación")){
            englishTrainingPhase = "Recovery";

        } else if(trainingPhase.equalsIgnoreCase("Base") || trainingPhase.equalsIgnoreCase("Fondo")){
            // "Base" stands for both the English and the Spanish label, and "Tapering" below has
            // no separate Spanish spelling. toSpanishTrainingPhase returns exactly these words, so
            // its output maps back here.
            englishTrainingPhase = "Base";

        } else if(trainingPhase.equalsIgnoreCase("Tapering") || trainingPhase.equalsIgnoreCase("Scarico pre-gara")){
            englishTrainingPhase = "Tapering";

        } else if(trainingPhase.equalsIgnoreCase("Specialty") || trainingPhase.equalsIgnoreCase("Specificità") || trainingPhase.equalsIgnoreCase("Especificidad")){
            englishTrainingPhase = "Specialty";

        }
        return englishTrainingPhase;
    }

    /**
     * Converts meters per second to km/h, multiplies by 0.6213727366498067 for miles per hour,
     * then casts to int, which truncates toward zero rather than rounding. Example: 5 m/s is 18
     * km/h, printed "18 km/h". Imperial gives 18 × 0.62137 = 11.18, printed "11 miles/h". 4.9 m/s
     * gives 17.64, printed "17 km/h". The number gets no locale formatting; only the unit word
     * follows the default language.
     */
    public static String formatSpeed(double metersPerSecond, boolean isMetric) {
        // 60.0 * 60.0 / 1000.0 equals 3.6, the m/s to km/h factor. Using doubles keeps the product
        // from integer truncation before the final cast.
        double speed = (metersPerSecond * 60.0 * 60.0 / 1000.0) * (isMetric ? 1.0 : 0.6213727366498067);

        if(Locale.getDefault().getLanguage().equalsIgnoreCase("it")){
            return   "" + (int) speed + (isMetric ?
                    " km/h" : " miglia/h"
            );
        }else if(Locale.getDefault().getLanguage().equalsIgnoreCase("es")){
            return   "" + (int) speed + (isMetric ?
                    " km/h" : " millas/h"
            );
        }else{
            return   "" + (int) speed + (isMetric ?
                    " km/h" : " miles/h"
            );
        }
    }

    /**
     * Returns the Spanish label for a phase given in any of the three languages. "Base" and
     * "Tapering" come back unchanged, and Italian "Fondo" and "Scarico pre-gara" also map to them.
     * Unmatched input returns "", and null throws NullPointerException. Example: "Recupero" gives
     * "Recuperación".
     */
    public static String toSpanishTrainingPhase(String trainingPhase) {
        String spanishTrainingPhase = "";
        if(trainingPhase.equalsIgnoreCase("Just training") || trainingPhase.equalsIgnoreCase("Allenamento") || trainingPhase.equalsIgnoreCase("Sólo entrenamiento")){
            spanishTrainingPhase = "Sólo entrenamiento";

        } else if(trainingPhase.equalsIgnoreCase("Load") || trainingPhase.equalsIgnoreCase("Carico") || trainingPhase.equalsIgnoreCase("Carga")){
            spanishTrainingPhase = "Carga";

        } else if(trainingPhase.equalsIgnoreCase("Deload") || trainingPhase.equalsIgnoreCase("Scarico") || trainingPhase.equalsIgnoreCase("Descarga")){
            spanishTrainingPhase = "Descarga";

        } else if(trainingPhase.equalsIgnoreCase("Competing") || trainingPhase.equalsIgnoreCase("Gara") || trainingPhase.equalsIgnoreCase("Competición")){
            spanishTrainingPhase = "Competición";

        } else if(trainingPhase.equalsIgnoreCase("Off-season") || trainingPhase.equalsIgnoreCase("Off-season") || trainingPhase.equalsIgnoreCase("Fuera de competición")){
            spanishTrainingPhase = "Fuera de competición";

        } else if(trainingPhase.equalsIgnoreCase("Recovery") || trainingPhase.equalsIgnoreCase("Recupero") || trainingPhase.equalsIgnoreCase("Recuperación")){
            spanishTrainingPhase = "Recuperación";

        } else if(trainingPhase.equalsIgnoreCase("Base") || trainingPhase.equalsIgnoreCase("Fondo") || trainingPhase.equalsIgnoreCase("Base")){
            spanishTrainingPhase = "Base";

        } else if(trainingPhase.equalsIgnoreCase("Tapering") || trainingPhase.equalsIgnoreCase("Scarico pre-gara") || trainingPhase.equalsIgnoreCase("Tapering")){
            spanishTrainingPhase = "Tapering";

        } else if(trainingPhase.equalsIgnoreCase("Specialty") || trainingPhase.equalsIgnoreCase("Specificità") || trainingPhase.equalsIgnoreCase("Especificidad")){
            spanishTrainingPhase = "Especificidad";
        }
        return spanishTrainingPhase;
    }

    /**
     * Computes 1000 divided by the argument and multiplies by 1.60934 when not metric. It
     * truncates the result to whole seconds and prints them as "m:ss" with a per-km or per-mile
     * suffix. Example: 4 gives 250 s, printed "4:10 min/km". Imperial gives 250 × 1.60934 = 402.3,
     * so 402 s, printed "6:42 min/mile". Results of an hour or more wrap, since
     * formatMinutesSeconds keeps minutes modulo 60.
     */
    public static String formatPace(double secondsPerUnit, boolean isMetric) {
        // 1000.0 is a double, so an argument of 0 yields Infinity instead of an
        // ArithmeticException. The int cast then turns that into Integer.MAX_VALUE, printed "14:07
        // min/km".
        double pace = (1000.0 / secondsPerUnit) * (isMetric ? 1.0 : 1.60934);
        return formatMinutesSeconds((int) pace) + (isMetric ? " min/km" : " min/mile");
    }

    /**
     * Returns the Italian label for a phase given in any of the three languages. "Off-season"
     * comes back as the English word, which Italian shares. Spanish "Base" and "Tapering" map to
     * "Fondo" and "Scarico pre-gara". Unmatched input returns "", and null throws
     * NullPointerException. Example: "Carga" gives "Carico".
     */
    public static String toItalianTrainingPhase(String trainingPhase) {
        String itTrainingPhase = "";
        if(trainingPhase.equalsIgnoreCase("Just training") || trainingPhase.equalsIgnoreCase("Allenamento") || trainingPhase.equalsIgnoreCase("Sólo entrenamiento")){
            itTrainingPhase = "Allenamento";

        } else if(trainingPhase.equalsIgnoreCase("Load") || trainingPhase.equalsIgnoreCase("Carico") || trainingPhase.equalsIgnoreCase("Carga")){
            itTrainingPhase = "Carico";

        } else if(trainingPhase.equalsIgnoreCase("Deload") || trainingPhase.equalsIgnoreCase("Scarico") || trainingPhase.equalsIgnoreCase("Descarga")){
            itTrainingPhase = "Scarico";

        } else if(trainingPhase.equalsIgnoreCase("Competing") || trainingPhase.equalsIgnoreCase("Gara") || trainingPhase.equalsIgnoreCase("Competición")){
            itTrainingPhase = "Gara";

        } else if(trainingPhase.equalsIgnoreCase("Off-season") || trainingPhase.equalsIgnoreCase("Off-season") || trainingPhase.equalsIgnoreCase("Fuera de competición")){
            itTrainingPhase = "Off-season";

        } else if(trainingPhase.equalsIgnoreCase("Recovery") || trainingPhase.equalsIgnoreCase("Recupero") || trainingPhase.equalsIgnoreCase("Recuperación")){
            itTrainingPhase = "Recupero";

        } else if(trainingPhase.equalsIgnoreCase("Base") || trainingPhase.equalsIgnoreCase("Fondo") || trainingPhase.equalsIgnoreCase("Base")){
            itTrainingPhase = "Fondo";

        } else if(trainingPhase.equalsIgnoreCase("Tapering") || trainingPhase.equalsIgnoreCase("Scarico pre-gara") || trainingPhase.equalsIgnoreCase("Tapering")){
            itTrainingPhase = "Scarico pre-gara";

        } else if(trainingPhase.equalsIgnoreCase("Specialty") || trainingPhase.equalsIgnoreCase("Specificità") || trainingPhase.equalsIgnoreCase("Especificidad")){
            itTrainingPhase = "Specificità";
        }
        return itTrainingPhase;
    }    

    /**
     * Divides the argument by 10 and multiplies by 60, six times the input in effect. It scales by
     * 1.60934 when not metric, truncates to whole seconds and formats as "m:ss" with no unit.
     * Example: 25 gives 150, printed "2:30". Imperial gives 25 × 6 × 1.60934 = 241.4, so 241,
     * printed "4:01". isMetric changes the value but not the text; formatTimePer10WithUnit does
     * the same math and appends the unit.
     */
    public static String formatTimePer10(double secondsPerHundred, boolean isMetric) {
        // 10.0 makes the division floating point, so nothing is lost before the final cast; 25 /
        // 10.0 * 60 is exactly 150.0.
        double timePer10 = (secondsPerHundred / 10.0 * 60) * (isMetric ? 1.0 : 1.60934);
        return formatMinutesSeconds((int) timePer10);
    }

    /**
     * Normalises a training-load label from English, Italian or Spanish to its English name,
     * returning "" when nothing matches. Italian "Intensita'" is spelled with an apostrophe, and
     * "RPE x Duration" accepts both word orders in all three languages. "Altitudine" maps to
     * "Elevation gain" here, while canonicalWellnessMetric maps it to "Altitude", so the same word
     * gives different results per method. A null input, if logged, appears as "null" before the
     * first comparison throws NullPointerException.
     */
    public static String canonicalLoadMetric(String trainingLoad) {
        String englishTrainingLoad = "";
        // This log line runs before any matching, so inputs that end up returning "" are still
        // recorded with their raw text.
        if(debugLogging)
            Log.i("SM", "nativeTrainingLoad " + trainingLoad);
        if(trainingLoad.equalsIgnoreCase("Intensity") || trainingLoad.equalsIgnoreCase("Intensita'") || trainingLoad.equalsIgnoreCase("Intensidad")||
                trainingLoad.equalsIgnoreCase("Intensity") || trainingLoad.equalsIgnoreCase("Intensita'") || trainingLoad.equalsIgnoreCase("Intensidad")){
            englishTrainingLoad = "Intensity";

        } else if(trainingLoad.equalsIgnoreCase("Distance") || trainingLoad.equalsIgnoreCase("Distanza") || trainingLoad.equalsIgnoreCase("Distancia")){
            englishTrainingLoad = "Distance";

        } else if(trainingLoad.equalsIgnoreCase("Duration") || trainingLoad.equalsIgnoreCase("Durata") || trainingLoad.equalsIgnoreCase("Duración")){
            englishTrainingLoad = "Duration";

        } else if(trainingLoad.equalsIgnoreCase("RPE x Duration") || trainingLoad.equalsIgnoreCase("RPE x Durata") || trainingLoad.equalsIgnoreCase("RPE x Duración")||
                trainingLoad.equalsIgnoreCase("Duration x RPE") || trainingLoad.equalsIgnoreCase("Durata x RPE") || trainingLoad.equalsIgnoreCase("Duración x RPE")){
            englishTrainingLoad = "RPE x Duration";

        } else if(trainingLoad.equalsIgnoreCase("TSS") || trainingLoad.equalsIgnoreCase("TSS") || trainingLoad.equalsIgnoreCase("TSS")){
            // Abbreviations such as TSS, RPE, VO2max and rMSSD are the same in every language, so
            // the one spelling is simply tested three times.
            englishTrainingLoad = "TSS";

        } else if(trainingLoad.equalsIgnoreCase("RPE") || trainingLoad.equalsIgnoreCase("RPE") || trainingLoad.equalsIgnoreCase("RPE")){
            englishTrainingLoad = "RPE";

        } else if(trainingLoad.equalsIgnoreCase("Relative Effort") || trainingLoad.equalsIgnoreCase("Relative Effort") || trainingLoad.equalsIgnoreCase("Relative Effort")){
            englishTrainingLoad = "Relative Effort";

        } else if(trainingLoad.equalsIgnoreCase("Power") || trainingLoad.equalsIgnoreCase("Power") || trainingLoad.equalsIgnoreCase("Potencia")){
            englishTrainingLoad = "Power";

        } else if(trainingLoad.equalsIgnoreCase("Cadence") || trainingLoad.equalsIgnoreCase("Cadenza") || trainingLoad.equalsIgnoreCase("Cadencia")){
            englishTrainingLoad = "Cadence";

        } else if(trainingLoad.equalsIgnoreCase("VO2max") || trainingLoad.equalsIgnoreCase("VO2max") || trainingLoad.equalsIgnoreCase("VO2max")){
            englishTrainingLoad = "VO2max";

        } else if(trainingLoad.equalsIgnoreCase("Elevation gain") || trainingLoad.equalsIgnoreCase("Altitudine") || trainingLoad.equalsIgnoreCase("Desnivel")){
            englishTrainingLoad = "Elevation gain";

        } else if(trainingLoad.equalsIgnoreCase("rMSSD") || trainingLoad.equalsIgnoreCase("rMSSD") || trainingLoad.equalsIgnoreCase("rMSSD")){
            englishTrainingLoad = "rMSSD";

        } else if(trainingLoad.equalsIgnoreCase("Recovery Points") || trainingLoad.equalsIgnoreCase("Recovery Points") || trainingLoad.equalsIgnoreCase("Recovery Points")){
            englishTrainingLoad = "Recovery Points";

        } else if(trainingLoad.equalsIgnoreCase("Heart rate") || trainingLoad.equalsIgnoreCase("Battito cardiaco") || trainingLoad.equalsIgnoreCase("Frecuencia Cardíaca Media")){
            // Here Spanish is accepted only as "Frecuencia Cardíaca Media". canonicalHeartMetric
            // also accepts the shorter "Frecuencia Cardíaca".
            englishTrainingLoad = "Heart rate";

        } else if(trainingLoad.equalsIgnoreCase("Lactate threshold") || trainingLoad.equalsIgnoreCase("Soglia acido lattico") || trainingLoad.equalsIgnoreCase("Umbral de lactato")){
            englishTrainingLoad = "Lactate threshold";

        }
        if(debugLogging)
            Log.i("SM", "englishTrainingLoad " + englishTrainingLoad);
        return englishTrainingLoad;
    }

    /**
     * Produces the same value as formatTimePer10 plus " min/km" or " min/mile". Example: 25
     * imperial gives "4:01 min/mile". The two formulas must be changed together to keep the
     * outputs equal.
     */
    public static String formatTimePer10WithUnit(double secondsPerHundred, boolean isMetric) {
        double timePer10 = (secondsPerHundred / 10.0 * 60) * (isMetric ? 1.0 : 1.60934);
        return formatMinutesSeconds((int) timePer10) + (isMetric ? " min/km" : " min/mile");
    }

    /**
     * Recognises three heart metrics and returns the English name, or "" otherwise. Heart rate
     * accepts English, Italian and two Spanish spellings. "rMSSD" and "Recovery Points" match only
     * under those exact words, ignoring case. Null throws NullPointerException.
     */
    public static String canonicalHeartMetric(String heartMetric) {
        String englishHeartMetric = "";
        if(heartMetric.equalsIgnoreCase("Heart rate") || heartMetric.equalsIgnoreCase("Battito cardiaco") || heartMetric.equalsIgnoreCase("Frecuencia Cardíaca Media") || heartMetric.equalsIgnoreCase("Frecuencia Cardíaca")){
            englishHeartMetric = "Heart rate";
        } else if(heartMetric.equalsIgnoreCase("rMSSD") || heartMetric.equalsIgnoreCase("rMSSD")){
            englishHeartMetric = "rMSSD";

        } else if(heartMetric.equalsIgnoreCase("Recovery Points") || heartMetric.equalsIgnoreCase("Recovery Points")){
            englishHeartMetric = "Recovery Points";
        }
        return englishHeartMetric;
    }

    /**
     * Normalises a wellness label from English, Italian or Spanish to English. The other mappers
     * start from "", but this result starts as the argument itself. Unknown input therefore keeps
     * its original letter case, while a recognised one is rewritten in canonical case. A null
     * input throws NullPointerException at the first comparison. Example: "Dolor muscular" gives
     * "Muscle soreness", "SLEEP TIME" gives "Sleep time", and "Steps" gives "Steps".
     */
    public static String canonicalWellnessMetric(String wellnessMetric) {
        // Unrecognized metrics are returned unchanged
        String englishWellnessMetric = wellnessMetric;
        if(wellnessMetric.equalsIgnoreCase("Sleep quality") || wellnessMetric.equalsIgnoreCase("Qualita' del sonno") || wellnessMetric.equalsIgnoreCase("Calidad del sueño") || 
                wellnessMetric.equalsIgnoreCase("Sleep quality") || wellnessMetric.equalsIgnoreCase("Qualita' del sonno") || wellnessMetric.equalsIgnoreCase("Calidad del sueño")){
            englishWellnessMetric = "Sleep quality";

        } else if(wellnessMetric.equalsIgnoreCase("Sleep time") || wellnessMetric.equalsIgnoreCase("Durata del sonno") || wellnessMetric.equalsIgnoreCase("Duración del sueño")){
            englishWellnessMetric = "Sleep time";

        } else if(wellnessMetric.equalsIgnoreCase("Mental energy") || wellnessMetric.equalsIgnoreCase("Energia mentale") || wellnessMetric.equalsIgnoreCase("Energía mental")){
            englishWellnessMetric = "Mental energy";

        } else if(wellnessMetric.equalsIgnoreCase("Muscle soreness") || wellnessMetric.equalsIgnoreCase("Affaticamento muscolare") || wellnessMetric.equalsIgnoreCase("Dolor muscular")){
            englishWellnessMetric = "Muscle soreness";

        } else if(wellnessMetric.equalsIgnoreCase("Lifestyle") || wellnessMetric.equalsIgnoreCase("Stile di vita") || wellnessMetric.equalsIgnoreCase("Estilo de vida")){
            englishWellnessMetric = "Lifestyle";

        } else if(wellnessMetric.equalsIgnoreCase("Physical condition") || wellnessMetric.equalsIgnoreCase("Condizione fisica") || wellnessMetric.equalsIgnoreCase("Condición física")){
            englishWellnessMetric = "Physical condition";

        } else if(wellnessMetric.equalsIgnoreCase("Relative Effort") || wellnessMetric.equalsIgnoreCase("Relative Effort") || wellnessMetric.equalsIgnoreCase("Relative Effort")){
            englishWellnessMetric = "Relative Effort";

        } else if(wellnessMetric.equalsIgnoreCase("TSS") || wellnessMetric.equalsIgnoreCase("TSS") || wellnessMetric.equalsIgnoreCase("TSS")){
            englishWellnessMetric = "TSS";

        } else if(wellnessMetric.equalsIgnoreCase("Fatigue") || wellnessMetric.equalsIgnoreCase("Spossatezza") || wellnessMetric.equalsIgnoreCase("Fatiga")){
            englishWellnessMetric = "Fatigue";

        } else if(wellnessMetric.equalsIgnoreCase("RPE") || wellnessMetric.equalsIgnoreCase("RPE") || wellnessMetric.equalsIgnoreCase("RPE")){
            englishWellnessMetric = "RPE";

        } else if(wellnessMetric.equalsIgnoreCase("Perceived performance") || wellnessMetric.equalsIgnoreCase("Prestazione soggettiva") || wellnessMetric.equalsIgnoreCase("Rendimiento percibido")){
            englishWellnessMetric = "Perceived performance";

        } else if(wellnessMetric.equalsIgnoreCase("Temperature") || wellnessMetric.equalsIgnoreCase("Temperatura") || wellnessMetric.equalsIgnoreCase("Temperatura")){
            // "Temperatura" is both the Italian and the Spanish word, so one spelling covers two
            // languages.
            englishWellnessMetric = "Temperature";

        } else if(wellnessMetric.equalsIgnoreCase("Altitude") || wellnessMetric.equalsIgnoreCase("Altitudine") || wellnessMetric.equalsIgnoreCase("Altitud")){
            englishWellnessMetric = "Altitude";

        }
        return englishWellnessMetric;
    }
}
