/*
 * Converts between epoch milliseconds and numeric date keys (yyyyMMdd as int, yyyyMMddHHmm as
 * long), labels dates relative to today, turns inline ** __ -- markers into spans, builds sortable
 * note titles, counts words, splits and searches text, applies pipe-separated style strings to
 * views and runs storage reset steps. The date methods share one static Calendar and a set of
 * SimpleDateFormat fields that initDateFormats must fill first; toTimestampKey is the only one
 * that fills them on demand. Typefaces are cached by font code, loaded once by loadFontCache and
 * extended by getTypeface.
 */
package com.belrafen.notes.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.belrafen.notes.NotesDatabase;
import com.belrafen.notes.R;
import com.belrafen.notes.model.Folder;
import com.belrafen.notes.model.NoteColors;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;


public class NoteUtils
{

    /**
     * Built by initDateFormats for the chosen locale and null until it runs; every method
     * formatting with them except toTimestampKey expects that call to have happened already.
     */
    private static SimpleDateFormat shortDateFormat, shortWeekdayDateFormat, slashDateFormat;
    private static SimpleDateFormat fullWeekdayDateFormat, fullDateFormat;
    private static SimpleDateFormat compactDateFormat, compactDateTimeFormat;
    private static SimpleDateFormat dateTimeFormat, twelveHourTimeFormat;
    private static SimpleDateFormat monthFormat, slashDateTimeFormat;

    /**
     * One Calendar shared by the date methods; fields a method does not set keep values from the
     * previous call, so methods needing midnight or whole minutes clear them explicitly.
     */
    private static Calendar calendar = Calendar.getInstance();
    /**
     * Used only by generateViewId on old API levels, where it counts down from this start value.
     */
    private final static AtomicInteger viewIdCounter = new AtomicInteger( 16777215 );

    /**
     * Compiled on the first applyMarkdownStyles call and reused after that.
     */
    private static Pattern markdownPattern = null;

    /**
     * Keyed by font code and filled by loadFontCache and getTypeface.
     */
    private static HashMap<String, Typeface> typefaceCache = new HashMap<>();



    /**
     * Returns a short label for the day of dateTime compared with today: the today, yesterday or
     * tomorrow string, a month-and-day form, or for days more than a month back a year-first form.
     * longInfo capitalizes the today and yesterday labels, adds the date to yesterday and uses the
     * full weekday form for old dates; details adds the short weekday for past days within the
     * last month.
     */
    public static String formatRelativeDate( Context context, long dateTime, boolean longInfo, boolean details )
    {
        String date = String.valueOf( dateTime );
        String dateString = null;

        // Epoch milliseconds for present-day times have 13 digits, while keys from toDateKey and
        // toTimestampKey have 8 or 12, so the digit count tells them apart.
        if ( date.length() < 13 )
        {
            // date is in compact format (yyyyMMddHHmm or yyyyMMdd)
            int hours = 0, minutes = 0;

            int year = Integer.parseInt( date.substring( 0, 4 ));
            // Calendar months are zero-based, hence the minus 1 on the two month digits.
            int month = Integer.parseInt( date.substring( 4, 6 )) - 1;
            int day = Integer.parseInt( date.substring( 6, 8 ));

            // Only a 12-digit key carries hours and minutes in positions 8 to 11; an 8-digit key
            // leaves them at 0.
            if ( date.length() > 8 )
            {
                hours = Integer.parseInt( date.substring( 8, 10 ));
                minutes = Integer.parseInt( date.substring( 10, 12 ));
            }

            // Clearing the time of day after set() leaves midnight of the key's day, also for a
            // 12-digit key, and drops milliseconds left from earlier use of the shared calendar.
            calendar.set( year, month, day, hours, minutes,0 );
            calendar = clearTimeOfDay( calendar );
        }
        else
        {
            calendar.setTimeInMillis( dateTime ); // as milliseconds
            // Both branches leave calendar at midnight of its day, so the equality tests below
            // compare days, not times.
            calendar = clearTimeOfDay( calendar );
        }

        // Today at midnight is the reference; it is moved below by whole days and one month to
        // mark yesterday, tomorrow and the one-month boundary.
        Calendar actualDate = Calendar.getInstance();
        Date now = new Date();
        actualDate.setTime( now );
        actualDate = clearTimeOfDay( actualDate );


        if ( calendar.getTimeInMillis() == actualDate.getTimeInMillis())
        {
            dateString = context.getString( R.string.today );
            if ( longInfo )
            {
                // Upper-cases only the first character, as capitalize does.
                dateString = dateString.substring( 0, 1).toUpperCase() + dateString.substring( 1 );
            }
        }

        else if ( calendar.getTimeInMillis() < actualDate.getTimeInMillis())
        {
            // actualDate now marks yesterday at midnight.
            actualDate.add( Calendar.DAY_OF_YEAR, -1 );
            if ( calendar.getTimeInMillis() == actualDate.getTimeInMillis())
            {
                dateString = context.getString( R.string.yesterday );
                if ( longInfo )
                {
                    // With longInfo the label becomes the capitalized yesterday string, a comma
                    // and the short month-day form.
                    String dateStringYest = shortDateFormat.format( calendar.getTimeInMillis());
                    dateString = dateString.substring( 0, 1 ).toUpperCase()
                            + dateString.substring( 1 ) + ", " + dateStringYest;
                }
            }
            else
            {
                if ( details )
                {
                    // details adds the abbreviated weekday; this label stays only if the day lies
                    // within the last month.
                    dateString = shortWeekdayDateFormat.format( calendar.getTimeInMillis());
                }
                else
                {
                    dateString = shortDateFormat.format( calendar.getTimeInMillis());
                }

                // More than a month ago
                actualDate.add( Calendar.DAY_OF_YEAR, +1 );
                // After the line above actualDate is back at today; one calendar month earlier
                // marks the point before which the slash form, or the full weekday form with
                // longInfo, replaces the month-day label.
                actualDate.add( Calendar.MONTH, -1 );
                if ( calendar.getTimeInMillis() < actualDate.getTimeInMillis())
                {
                    dateString = slashDateFormat.format( calendar.getTimeInMillis());

                    if ( longInfo )
                    {
                        dateString = fullWeekdayDateFormat.format( calendar.getTimeInMillis());
                    }
                }
            }
        }

        else // future
        {
            // Any future day other than tomorrow keeps the month-day form, whatever longInfo and
            // details are.
            dateString = shortDateFormat.format( calendar.getTimeInMillis());

            // actualDate becomes tomorrow at midnight.
            actualDate.add( Calendar.DAY_OF_YEAR, +1 );
            if ( calendar.getTimeInMillis() == actualDate.getTimeInMillis())
            {
                // The tomorrow label is not capitalized, even with longInfo.
                dateString = context.getString( R.string.tomorrow );
            }
        }

        return dateString;
    }



    /**
     * Picks the locale and rebuilds every format field with it; the formats keep that locale until
     * the next call.
     */
    static void initDateFormats()
    {
        // Use the assigned language, else the device's language if supported, else English (US)
        Locale locale = Locale.getDefault();

        if (( AppPreferences.langCode != null ) && ( !AppPreferences.langCode.isEmpty()))
        {
            // Built from the language code alone, so the locale has no country part.
            locale = new Locale( AppPreferences.langCode );
        }
        else
        {
            if ( !AppPreferences.isEnglishOrSpanish( locale ) && !AppPreferences.isRtlLanguage( locale ))
            {
                locale = Locale.US;
            }
        }

        shortDateFormat = new SimpleDateFormat( "MMM d", locale );
        shortWeekdayDateFormat = new SimpleDateFormat( "MMM d, EE", locale );
        slashDateFormat = new SimpleDateFormat( "yyyy/MM/dd", locale );
        fullWeekdayDateFormat = new SimpleDateFormat( "yyyy MMM d, EEEE", locale );
        fullDateFormat = new SimpleDateFormat( "yyyy MMM d", locale );

        // The compact patterns give the 8-digit and 12-digit keys that toDateKey, shiftDateKey and
        // toTimestampKey read back as numbers.
        compactDateFormat = new SimpleDateFormat( "yyyyMMdd", locale );
        compactDateTimeFormat = new SimpleDateFormat( "yyyyMMddHHmm", locale );

        // formatDateTimeForDisplay uses this 24-hour form when AppPreferences.time24h is true and
        // the 12-hour form with AM/PM below otherwise.
        dateTimeFormat = new SimpleDateFormat( "yyyy MMM d, HH:mm", locale );
        twelveHourTimeFormat = new SimpleDateFormat( "yyyy MMM d, h:mm a", locale );
        monthFormat = new SimpleDateFormat( "MMM", locale );
        slashDateTimeFormat = new SimpleDateFormat( "yyyy/MM/dd HH:mm", locale );
    }




    /**
     * Formats epoch milliseconds as year, short month and day, without weekday or time.
     */
    public static String formatFullDate( long dateTime )
    {
        return fullDateFormat.format( new Date( dateTime ));
    }



    public static String formatClockTime( long dateTime )
    {
        calendar.setTimeInMillis( dateTime );
        int hours = calendar.get( Calendar.HOUR_OF_DAY );
        int mins = calendar.get( Calendar.MINUTE );
        String timeText = hours + ( mins < 10 ? ":0" : ":" ) + mins;

        return timeText;
    }



    /**
     * Expects a 12-digit yyyyMMddHHmm key: digits 0 to 3 year, 4 and 5 month, 6 and 7 day, 8 and 9
     * hour, 10 and 11 minute; a shorter key makes the substring calls throw.
     */
    public static long parseDateTimeKey( long dateTime )
    {
        // Convert a yyyyMMddHHmm key to milliseconds
        String date = String.valueOf( dateTime );

        int year = Integer.parseInt( date.substring( 0, 4 ));
        int month = Integer.parseInt( date.substring( 4, 6 )) - 1;
        int day = Integer.parseInt( date.substring( 6, 8 ));
        int hours = Integer.parseInt( date.substring( 8, 10 ));
        int minutes = Integer.parseInt( date.substring( 10, 12 ));

        calendar.set( year, month, day, hours, minutes,0 );
        // set() leaves milliseconds from the previous use of the shared calendar, so they are
        // cleared to keep the result on a whole minute.
        calendar.set( Calendar.MILLISECOND, 0 );

        return calendar.getTimeInMillis();
    }



    /**
     * Returns an 8-digit yyyyMMdd number for epoch milliseconds, with 0 standing for now; any
     * four-digit year keeps it below the int limit.
     */
    public static int toDateKey( long dateTime )
    {
        // Convert a Date to an integer Datekey (yyyymmdd, i.e. 20160623).

        if ( dateTime == 0 )
        {
            dateTime = ( new Date() ).getTime();
        }

        // Relies on initDateFormats having run, unlike toTimestampKey.
        String dateKeyString =  compactDateFormat.format( new Date( dateTime ));

        return Integer.parseInt( dateKeyString );
    }



    /**
     * Removes inline markers and returns the text with spans: ** bold, __ italics, -- underline,
     * the pairs **__ and __** bold plus italics, **-- bold plus underline and __-- italics plus
     * underline. Each match is copied into the builder without its delimiters, and removed counts
     * the delimiter characters dropped so far, which turns offsets in text into offsets in the
     * builder.
     */
    public static SpannableString applyMarkdownStyles( String text )
    {
        // Matches embedded **..** __..__ --..-- and the combinations **__..__** __**..**__ **--..--** __--..--__
        // Order matters: the combinations must come before the single styles

        StyleSpan bold = new StyleSpan( Typeface.BOLD );
        StyleSpan italics = new StyleSpan( Typeface.ITALIC );
        UnderlineSpan underlined = new UnderlineSpan();

        if ( markdownPattern == null )
        {
            // Each alternative also consumes one leading character that is not its delimiter, or
            // matches at the text start, so a delimiter right after another delimiter character
            // opens no match. Group numbers in order: 1 **__, 2 __**, 3 **--, 4 __--, 5 **, 6 __,
            // 7 --.
            markdownPattern = Pattern.compile( "(?:^|[^*])\\*{2}_{2}([^_]+)_{2}\\*{2}" // combination **__..__**
                    + "|(?:^|[^_])_{2}\\*{2}([^*]+)\\*{2}_{2}" // combination __**..**__
                    + "|(?:^|[^*])\\*{2}-{2}([^-]+)-{2}\\*{2}" // combination **--..--**
                    + "|(?:^|[^*])_{2}-{2}([^-]+)-{2}_{2}" // combination __--..--__
                    + "|(?:^|[^*])\\*{2}([^*]+)\\*{2}" // bold **..**
                    + "|(?:^|[^_])_{2}([^_]+)_{2}" // italics __..__
                    + "|(?:^|[^-])-{2}([^-]+)-{2}" // underline --..--
            );
        }

        final Matcher matcher = markdownPattern.matcher( text );
        // opener and closer are the character counts before and after the styled content in a
        // match; nextStart is where copying from text resumes after the previous match.
        int end = 0, opener, closer;
        int nextStart = 0;
        int removed = 0; // delimiter characters left out of the builder so far
        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();   // for markdown

        // For "a **b** c" group 5 matches " **b**" from 1 to 7, so start is 1 + 3 = 4 and end 7 -
        // 2 = 5; "a " and "b" are appended, removed becomes 2 so the span covers 2 to 3, removed
        // then becomes 4, and " c" is added after the loop, giving "a b c".
        while ( matcher.find())
        {
            String comboFound = matcher.group( 1 );
            String comboFound_1 = matcher.group( 2 );
            String boldFound = matcher.group( 3 );
            String boldFound_1 = matcher.group( 4 );
            String underlineFound = matcher.group( 5 );
            String underlineFound_1 = matcher.group( 6 );
            String italicsFound = matcher.group( 7 );

            // Groups 1 and 2 take the final else; each of the other five groups takes one branch
            // below.
            if (( comboFound == null ) && ( comboFound_1 == null )) // exclude combinations of **__..__** and __**..**__
            {
                if ( boldFound != null )
                {
                    // Group 3 (**--..--**), bold plus underline: five characters precede the
                    // content, the leading character and four delimiter characters, and four
                    // follow it.
                    opener = 5;
                    closer = 4;

                    int start = matcher.start() + opener;
                    end = matcher.end() - closer;

                    // For "**--x--**" at offset 0, no leading character was consumed, so start is
                    // 0 + 5 = 5 while x sits at 4; end is 9 - 4 = 5, and start moves back to 4.
                    if (( start == end ) || (( nextStart == 0 ) && ( matcher.start() == 0 )))
                    {
                        start--;
                        // A match at the start of the text has no leading character before the delimiter
                    }

                    // start - closer is the index of the opening delimiter, which has the same
                    // length as the closing one; everything from nextStart up to it, including the
                    // leading character, is copied as plain text.
                    spannableBuilder.append( text.substring( nextStart, start - closer )); // Add the text up to the delimiter
                    spannableBuilder.append( text.substring( start, end )); // Add the styled text

                    // This first addition counts the opening delimiter, which lies before the
                    // content; the second, after setSpan, counts the closing delimiter, which
                    // shifts only later matches.
                    removed += closer;
                    start -= removed;
                    end -= removed;

                    // Each setSpan wraps the shared style in a new CharacterStyle, because a span
                    // object set again would move rather than be added.
                    spannableBuilder.setSpan( CharacterStyle.wrap( bold ), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
                    spannableBuilder.setSpan( CharacterStyle.wrap( underlined ), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
                    removed += closer;
                }

                else if ( boldFound_1 != null )
                {
                    // Group 4 (__--..--__) uses the same offsets as group 3 and gets italics plus
                    // underline.
                    opener = 5;
                    closer = 4;

                    int start = matcher.start() + opener;
                    end = matcher.end() - closer;

                    if (( start == end ) || (( nextStart == 0 ) && ( matcher.start() == 0 )))
                    {
                        start--; // patch (see above)
                    }

                    spannableBuilder.append( text.substring( nextStart, start - closer )); // Add the text up to the delimiter
                    spannableBuilder.append( text.substring( start, end )); // Add the styled text

                    removed += closer;
                    start -= removed;
                    end -= removed;

                    spannableBuilder.setSpan( CharacterStyle.wrap( italics ), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
                    spannableBuilder.setSpan( CharacterStyle.wrap( underlined ), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
                    removed += closer;
                }

                else if ( underlineFound != null )
                {
                    // Group 5 (**..**) gets bold only; groups 5 to 7 have two-character
                    // delimiters, so three characters precede the content and two follow it.
                    opener = 3;
                    closer = 2;

                    int start = matcher.start() + opener;
                    end = matcher.end() - closer;

                    if (( start == end ) || (( nextStart == 0 ) && ( matcher.start() == 0 )))
                    {
                        start--; // patch (see above)
                    }

                    spannableBuilder.append( text.substring( nextStart, start - closer ));
                    spannableBuilder.append( text.substring( start, end )); // Add the styled text

                    removed += closer;
                    start -= removed;
                    end -= removed;

                    spannableBuilder.setSpan( CharacterStyle.wrap( bold ), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
                    removed += closer;
                }

                else if ( underlineFound_1 != null )
                {
                    // Group 6 (__..__) gets italics.
                    opener = 3;
                    closer = 2;

                    int start = matcher.start() + opener;
                    end = matcher.end() - closer;

                    if (( start == end ) || (( nextStart == 0 ) && ( matcher.start() == 0 )))
                    {
                        start--; // patch (see above)
                    }

                    spannableBuilder.append( text.substring( nextStart, start - closer ));
                    spannableBuilder.append( text.substring( start, end )); // Add the styled text

                    removed += closer;
                    start -= removed;
                    end -= removed;

                    spannableBuilder.setSpan( CharacterStyle.wrap( italics ), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
                    removed += closer;
                }

                else if ( italicsFound != null )
                {
                    // Group 7 (--..--) gets underline only.
                    opener = 3;
                    closer = 2;

                    int start = matcher.start() + opener;
                    end = matcher.end() - closer;

                    if (( start == end ) || (( nextStart == 0 ) && ( matcher.start() == 0 )))
                    {
                        start--; // patch (see above)
                    }

                    spannableBuilder.append( text.substring( nextStart, start - closer ));
                    spannableBuilder.append( text.substring( start, end )); // Add the styled text

                    removed += closer;
                    start -= removed;
                    end -= removed;

                    // setSpan uses offsets to the stripped text
                    spannableBuilder.setSpan( CharacterStyle.wrap( underlined ), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
                    removed += closer;
                }
            }
            else
            {
                // Groups 1 and 2 (**__..__** and __**..**__) use the five-before, four-after
                // offsets and get bold plus italics.
                opener = 5;
                closer = 4;

                int start = matcher.start() + opener;
                end = matcher.end() - closer;

                if (( start == end ) || (( nextStart == 0 ) && ( matcher.start() == 0 )))
                {
                    start--; // patch (see above)
                }

                spannableBuilder.append( text.substring( nextStart, start - closer ));
                spannableBuilder.append( text.substring( start, end )); // Add the styled text

                removed += closer;
                start -= removed;
                end -= removed;

                // setSpan uses offsets to the stripped text
                spannableBuilder.setSpan( CharacterStyle.wrap( bold ), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
                spannableBuilder.setSpan( CharacterStyle.wrap( italics ), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
                removed += closer;
            }

            // The next copy starts after the closing delimiter, so the leading character of the
            // following match goes out as plain text.
            nextStart = matcher.end();
        }

        // With no match at all nextStart is still 0 and the whole text is copied without styles.
        spannableBuilder.append( text.substring( nextStart )); // Add remaining text after last match

        // Return the styled text
        return new SpannableString( spannableBuilder );
    }



    /**
     * Replaces the listed lower-case accented vowels one character for one; upper-case letters and
     * others such as ñ or ç pass through unchanged, and makeNoteTitle lower-cases before calling
     * it.
     */
    private static String stripAccents( String accentedText )
    {
        // Strips only accents used for common Latin alphabet languages
        String text = accentedText;

        text = text.replace( "á", "a" );
        text = text.replace( "à", "a" );
        text = text.replace( "ä", "a" );
        text = text.replace( "â", "a" );
        text = text.replace( "ã", "a" );
        text = text.replace( "é", "e" );
        text = text.replace( "è", "e" );
        text = text.replace( "ë", "e" );
        text = text.replace( "ê", "e" );
        text = text.replace( "í", "i" );
        text = text.replace( "ì", "i" );
        text = text.replace( "ï", "i" );
        text = text.replace( "î", "i" );
        text = text.replace( "ó", "o" );
        text = text.replace( "ò", "o" );
        text = text.replace( "ö", "o" );
        text = text.replace( "ô", "o" );
        text = text.replace( "õ", "o" );
        text = text.replace( "ú", "u" );
        text = text.replace( "ù", "u" );
        text = text.replace( "ü", "u" );
        text = text.replace( "û", "u" );

        return text;
    }



    /**
     * Deletes each listed character rather than replacing it, so a name made only of them becomes
     * empty.
     */
    public static String  sanitizeFileName( String dirtyNameStr )
    {
        String cleanNameStr = dirtyNameStr;

        //remove the invalid characters for file name
        cleanNameStr = cleanNameStr.replace( "/", "" );
        cleanNameStr = cleanNameStr.replace( "<", "" );
        cleanNameStr = cleanNameStr.replace( ">", "" );
        cleanNameStr = cleanNameStr.replace( ":", "" );
        cleanNameStr = cleanNameStr.replace( "\"", "" );
        cleanNameStr = cleanNameStr.replace( "\\", "" );
        cleanNameStr = cleanNameStr.replace( "|", "" );
        cleanNameStr = cleanNameStr.replace( "?", "" );
        cleanNameStr = cleanNameStr.replace( "*", "" );
        cleanNameStr = cleanNameStr.replace( "#", "" );
        cleanNameStr = cleanNameStr.replace( "%", "" );
        cleanNameStr = cleanNameStr.replace( "$", "" );
        cleanNameStr = cleanNameStr.replace( "&", "" );
        cleanNameStr = cleanNameStr.replace( "\'", "" );
        cleanNameStr = cleanNameStr.replace( "{", "" );
        cleanNameStr = cleanNameStr.replace( "}", "" );
        cleanNameStr = cleanNameStr.replace( "@", "" );

        return cleanNameStr;
    }



    public static String makeNoteTitle( String content )
    {
        String noteTitle = "\ufefc\ufefc\ufefc\ufefc\ufefc\ufefc\ufefc\ufefc"; // placeholder when there is no usable title
        String tempNoteTitle = content;

        if (( tempNoteTitle != null ) && ( ! tempNoteTitle.isEmpty()))
        {
            // The cut to 60 characters comes before the stripping, so the later 40-character cap
            // applies to what remains of that window.
            if ( tempNoteTitle.length() > 60 )
            {
                tempNoteTitle = tempNoteTitle.substring( 0, 60 );
            }

            int index, len;

            tempNoteTitle = tempNoteTitle.toLowerCase();

            // Normalize the line breaks
            tempNoteTitle = StorageHelper.normalizeLineBreaks( tempNoteTitle,
                    false );

            // Strip the markdown symbols
            tempNoteTitle = tempNoteTitle.replace( "\n", " " ); // line break, replace with space
            // Only ** and __ are removed; -- markers stay, and when they lead they are skipped
            // like other symbols.
            tempNoteTitle = tempNoteTitle.replace( "**", "" );
            tempNoteTitle = tempNoteTitle.replace( "__", "" );
            tempNoteTitle = tempNoteTitle.replace( "\u21a9", " " );
            tempNoteTitle = tempNoteTitle.replace( "|", " " );
            tempNoteTitle = tempNoteTitle.trim();

            if ( ! tempNoteTitle.isEmpty())
            {
                // Search for the first letter or digit in case there are symbols at the start
                len = tempNoteTitle.length();
                // Leading symbols are skipped; if only symbols remain, the whole trimmed text is
                // kept behind the seven-character prefix.
                index = 0;
                while (( index < len ) && ( ! Character.isLetterOrDigit( tempNoteTitle.charAt( index ))))
                {
                    ++index;
                }

                if ( index < len )
                {
                    tempNoteTitle = tempNoteTitle.substring( index );
                    // The 40-character cap is applied before stripAccents, which replaces
                    // characters one for one, so the cap still holds.
                    noteTitle = tempNoteTitle.length() > 40 ? tempNoteTitle.substring( 0, 40 ) : tempNoteTitle;
                    noteTitle = stripAccents( noteTitle );

                    // A title starting with 'é' becomes 'e' and gets no prefix, while one starting
                    // with 'ß' stays above 'z' and gets five.
                    if ( Character.isDigit( noteTitle.charAt( 0 )))
                    {
                        // prepend \ufefc * 6 for the sort position
                        noteTitle = "\ufefc\ufefc\ufefc\ufefc\ufefc\ufefc" + noteTitle;
                    }
                    else if (( noteTitle.charAt( 0 )) > 'z' )
                    {
                        // prepend \ufefc * 5 for the sort position
                        noteTitle = "\ufefc\ufefc\ufefc\ufefc\ufefc" + noteTitle;
                    }
                }
                else
                {
                    // no letter or digit found, prepend \ufefc * 7 for the sort position
                    noteTitle = "\ufefc\ufefc\ufefc\ufefc\ufefc\ufefc\ufefc" + tempNoteTitle;
                }
            }
        }

        return noteTitle;
    }



    public static int countWords( String text )
    {
        // Returns the word count in the note text

        int wordCount;

        if ( text.length() != 0 )
        {
            wordCount = 1; // assuming the text doesn't begin with spaces
            try
            {
                // For "one two  three" the matches are " t" and the second space with "t", giving
                // 3; leading whitespace adds one to the count.
                String pat = "[\\s\n\u21a9][^\\s\n\u21a9]";
                final Matcher matcher = Pattern.compile( pat ).matcher( text );

                while ( matcher.find())
                {
                    ++wordCount;
                }
            }
            catch ( PatternSyntaxException e )
            {
                // ignore, leave count as is
            }
        }
        else
        {
            wordCount = 0;
        }

        return wordCount;
    }




    /**
     * Sets the time fields of the given Calendar to midnight in place and returns the same
     * instance.
     */
    public static Calendar clearTimeOfDay( Calendar calendar )
    {
        calendar.set( Calendar.HOUR_OF_DAY, 0 );
        calendar.set( Calendar.MINUTE, 0 );
        calendar.set( Calendar.SECOND, 0 );
        calendar.set( Calendar.MILLISECOND, 0 );

        return calendar;
    }



    /**
     * Takes epoch milliseconds; DateFormat.format(Object) accepts the boxed long as a Number.
     */
    public static String formatSlashDateTime( long dateTime )
    {
        return slashDateTimeFormat.format( dateTime );
    }



    /**
     * Upper-cases the first character only; an empty word makes substring throw.
     */
    public static String capitalize( String word )
    {
        return word.substring( 0, 1).toUpperCase() + word.substring( 1 );
    }




    /**
     * Returns the time as a 12-digit yyyyMMddHHmm number when formattedStrg is true, otherwise
     * 8-digit yyyyMMdd, with 0 standing for now; 12 digits need a long.
     */
    public static long toTimestampKey( long dateTime, boolean formattedStrg )
    {
        // Formats the date as a number (yyyyMMddHHmm, or yyyyMMdd) so the result can be used as a key.
        SimpleDateFormat dateFormat;
        long timestampKey;

        if ( dateTime == 0 )
        {
            dateTime = ( new Date() ).getTime();
        }

        if ( formattedStrg )
        {
            dateFormat = compactDateTimeFormat;
        }
        else
        {
            dateFormat = compactDateFormat;
        }

        // Formats not initialized yet
        if ( dateFormat == null )
        {
            // dateFormat still holds the null read above, so it is read again after the fields are
            // built.
            initDateFormats();
            if ( formattedStrg )
            {
                dateFormat = compactDateTimeFormat;
            }
            else
            {
                dateFormat = compactDateFormat;
            }
        }

        timestampKey = Long.parseLong( dateFormat.format( dateTime ));

        return timestampKey;
    }




    /**
     * Formats a 12-digit yyyyMMddHHmm key for display in 24-hour or 12-hour form, chosen by
     * AppPreferences.time24h.
     */
    public static String formatDateTimeForDisplay( long dateTime )
    {
        String dateStr = String.valueOf( dateTime );

        int year = Integer.parseInt( dateStr.substring( 0, 4 ));
        int month = Integer.parseInt( dateStr.substring( 4, 6 )) - 1;
        int day = Integer.parseInt( dateStr.substring( 6, 8 ));
        int hours = Integer.parseInt( dateStr.substring( 8, 10 ));
        int minutes = Integer.parseInt( dateStr.substring( 10, 12 ));

        // Seconds and milliseconds keep earlier values of the shared calendar; neither display
        // pattern shows them.
        calendar.set( year, month, day, hours, minutes );

        if ( AppPreferences.time24h )
        {
            return dateTimeFormat.format( calendar.getTime());
        }

        return twelveHourTimeFormat.format( calendar.getTime());
    }




    /**
     * Moves an 8-digit date key by whole months, then by days, and returns the new key, with 0
     * standing for today. Months go first: day 31 plus one month lands on the last day of a 30-day
     * month, and the day shift counts from there.
     */
    public static int shiftDateKey( int dateKey, int daysDiff, int monthsDiff )
    {
        // Shift a date stored as a short date key back or forward by the months and days diff

        if ( dateKey == 0 )
        {
            dateKey = toDateKey( 0 );
        }

        String strgDate = String.valueOf( dateKey );
        int year = Integer.parseInt( strgDate.substring( 0, 4 ));
        int month = Integer.parseInt( strgDate.substring( 4, 6 )) - 1;
        int day = Integer.parseInt( strgDate.substring( 6, 8 ));

        // Only the date fields are set; time fields left from earlier calls do not reach the
        // date-only output.
        calendar.set( year, month, day );

        calendar.add( Calendar.MONTH, monthsDiff );
        calendar.add( Calendar.DAY_OF_YEAR, daysDiff );

        return Integer.parseInt( compactDateFormat.format( calendar.getTimeInMillis() ));
    }




    public static long truncateToMinute( long dateTime )
    {
        // Removes seconds and milliseconds from a date (time in milliseconds) and returns the result
        calendar.setTimeInMillis( dateTime );
        calendar.set( Calendar.SECOND, 0 );
        calendar.set( Calendar.MILLISECOND, 0 );

        return calendar.getTimeInMillis();
    }



    /**
     * The parameter hides the shared calendar field; only the month abbreviation of its time is
     * formatted.
     */
    public static String formatMonthName( Calendar calendar )
    {
        return monthFormat.format( calendar.getTime());
    }



    /**
     * Runs the steps whose codes are in checksList, from the last entry to the first, and returns
     * true only if each step reported success: 4 calls StorageHelper.clearBaseDirectory, 3 clears
     * the thumbs pictures directory, 2 the saved-notes pictures directory, 1 calls
     * checkStorageWritable, 0 resets the database, and unknown codes count as success.
     */
    public static boolean applyStorageChecks( Context context, List<Integer> checksList )
    {
        boolean success = true;

        // Process the list from the last item to the first
        for ( int i = checksList.size() - 1; i >= 0; --i )
        {
            boolean success1 = true;

            switch ( checksList.get( i ))
            {
                case 4:
                    success1 = StorageHelper.clearBaseDirectory( context );

                    break;

                case 3:
                    success1 = StorageHelper.clearPicturesDirectory( context, "thumbs" );

                    break;

                case 2:
                    success1 = StorageHelper.clearPicturesDirectory( context, context.getString( R.string.saved_notes_dir ));

                    break;

                case 1:
                    success1 = StorageHelper.checkStorageWritable( context );
                    break;

                case 0:
                    // Code 0 always counts as success: it resets the database, marks it empty,
                    // inserts the default folder, reloads FolderCache and sets
                    // AppPreferences.syncPending and refreshNeeded.
                    NotesDatabase database;

                    database = NotesDatabase.getInstance( context );
                    database.resetDatabase( context );
                    AppPreferences.setDbEmpty( context, true );

                    // create the default category
                    String cat = context.getString( R.string.default_cat_0 );
                    database.insertCategory( new Folder( cat, 0, 20 ));

                    FolderCache.reload( database );
                    AppPreferences.syncPending = true;
                    AppPreferences.refreshNeeded = true;

                    break;
            }


            // A failed step does not stop the loop; it only makes the final result false.
            success &= success1;
        }

        return success;
    }



    /**
     * Above API 16 the platform generator is used; below, ids come from viewIdCounter, counting
     * down and restarting from its start value instead of returning 0.
     */
    public static int generateViewId()
    {
        int id = -1;

        if ( android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN )
        {
            id = View.generateViewId();
        }
        else
        {
            int nextValue = viewIdCounter.decrementAndGet();
            if ( nextValue == 0 )
            {
                viewIdCounter.set( 16777215 );
                nextValue = viewIdCounter.decrementAndGet();
            }
            id = nextValue;
        }

        return id;
    }



    /**
     * Times within 2 seconds count as the same, for example 1500 ms apart; at 2500 ms apart a
     * larger date1 gives the newer string.
     */
    public static String describeTimeRelation( Context context, long date1, long date2 )
    {
        // Returns an approximate indication of how two times relate ("newer", "older" or "same"),
        // not a measure of the difference.

        String relation;
        long diff = Math.abs( date1 - date2 );

        // Less than 2 seconds apart counts as the same
        if ( diff < 2000 )
        {
            relation = context.getString( R.string.same );
        }
        else
        {
            if ( date1 > date2 )
            {
                relation = context.getString( R.string.newer );
            }
            else if ( date1 < date2 )
            {
                relation = context.getString( R.string.older );
            }
            else
            {
                relation = context.getString( R.string.same );
            }
        }

        return relation;
    }



    /**
     * Returns the backup_more string when count1 is larger, the less string when smaller, the same
     * string otherwise.
     */
    public static String describeCountRelation( Context context, int count1, int count2 )
    {
        String relationship;

        if ( count1 > count2 )
        {
            relationship = context.getString( R.string.backup_more ); // have more
        }
        else if ( count1 < count2 )
        {
            relationship = context.getString( R.string.less ); // have less
        }
        else
        {
            relationship = context.getString( R.string.same );
        }

        return relationship;
    }



    /**
     * Adds a highlight background span over each match of searchString in searchedSpan and returns
     * that same object. Matching lower-cases both sides, so it ignores case; search characters
     * other than * and ? keep their regex meaning, and a search that fails to compile leaves the
     * span as it was.
     */
    public static SpannableString highlightSearchMatches( Context context, SpannableString searchedSpan, String searchString )
    {
        String searchText = searchedSpan.toString();

        // Escape magic characters (without escaping any other ones)
        searchString = searchString.replace( "*", "\\*" );
        searchString = searchString.replace( "?", "\\?" );

        try
        {
            final Matcher matcher = Pattern.compile( searchString.toLowerCase()).matcher( searchText.toLowerCase() );

            // Define a background color based background style span
            BackgroundColorSpan highlightMarker = new BackgroundColorSpan(
                    AppPreferences.resolveColorAttr( context, R.attr.themeColorHighlight ));

            while ( matcher.find())
            {
                // Each match gets its own wrapper around the one BackgroundColorSpan, since a span
                // object set again would move instead of adding a highlight.
                searchedSpan.setSpan( CharacterStyle.wrap( highlightMarker ), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            }
        }
        catch ( PatternSyntaxException e )
        {
            // Ignore errors, return the unadjusted string
        }

        return searchedSpan;
    }



    /**
     * Returns the pieces between occurrences of splitter, keeping empty ones, so n non-overlapping
     * delimiters give n + 1 entries; "a,,b," split by "," gives "a", "", "b", "", and data without
     * the delimiter gives a list holding data alone.
     */
    public static List<String> splitByDelimiter( String data, String splitter )
    {
        // Splits by a plain (non-regex) delimiter

        List<String> dataList = new ArrayList<>();
        String strSubPart;
        int start;

        // Find
        //      1. start index of the delimiter first occurrence
        //      2. separate the data preceding the delimiter into a substring, add it to a list
        //      3. remove the substring (followed by the delimiter) from the full data string
        //      4. repeat on the remainder, till no more delimiters are found

        start = data.indexOf( splitter );
        while ( start >= 0 )
        {
            if ( start > 0 )
            {
                strSubPart = data.substring( 0, start ); // exclude the delimiter from the sub-string
                dataList.add( strSubPart );
            }
            else
            {
                // adjacent delimiters, no data between them
                dataList.add( "" );
            }

            // A delimiter that ends the data leaves an empty remainder, which the final add
            // records as a trailing empty piece.
            if ( data.length() > start + splitter.length())
            {
                // remove the delimited data segment from the input data
                data = data.substring( start + splitter.length());
            }
            else
            {
                // there is nothing left to split (e.g. a delimiter to end with)
                data = "";
            }

            start = data.indexOf( splitter );
        }

        // Add the remainder (might just be "")
        dataList.add( data );

        return dataList;
    }



    /**
     * Lower-cases the text and replaces each plain or accented vowel with a character class of its
     * variants, giving a pattern meant for lower-cased text; "café" becomes "c[aáàäâã]f[eéèëê]".
     * No class contains a vowel of another group, so later steps leave earlier classes intact.
     */
    public static String accentTolerantRegex( String searchText )
    {
        // Create a regex that includes common variations of accented latin alphabet characters
        String searchStrg = searchText.toLowerCase();

        // In a replaceAll replacement a backslash escapes the next character, so \\[ yields a
        // plain bracket.
        searchStrg = searchStrg.replaceAll( "[aáàäâã]", "\\[aáàäâã\\]" );
        searchStrg = searchStrg.replaceAll( "[eéèëê]", "\\[eéèëê\\]" );
        searchStrg = searchStrg.replaceAll( "[iíìî]", "\\[iíìî\\]" );
        searchStrg = searchStrg.replaceAll( "[oóòöôõ]", "\\[oóòöôõ\\]" );
        searchStrg = searchStrg.replaceAll( "[uúùüû]", "\\[uúùüû\\]" );

        // escape magic characters
        searchStrg = searchStrg.replace( "*", "[*]" );
        // Bracketing * and ? makes them match literally; this runs after the vowel step, whose
        // classes contain neither.
        searchStrg = searchStrg.replace( "?", "[?]" );

        return (searchStrg);
    }



    /**
     * Applies stylingInfo through applyScaledTextStyle with no indent and a scale of 1.
     */
    public static void applyTextStyle( Context context, String stylingInfo, TextView textView )
    {
        applyScaledTextStyle( context, stylingInfo, textView, 0, 1 );
    }



    public static void applyTextStyleWithIndent( Context context, String stylingInfo, TextView textView, int indent )
    {
        applyScaledTextStyle( context, stylingInfo, textView, 0, 1 );
    }



    /**
     * Parses a pipe-separated style string and sets size, color, alignment, bold and italic flags,
     * underline and typeface on textView; an empty string changes nothing. Items 0 to 2 are
     * required, and once a fifth item exists items 5 and 6 must exist too, because all three are
     * read together.
     */
    public static void applyScaledTextStyle( Context context, String stylingInfo, TextView textView, int indent, float scaleFactor )
    {
        // stylingInfo items are
        // index [0] font code, [1] points added to the base size of 17, [2] named color id, [3] alignment,
        // [ [4] bold 1 or 0, [5] italics 1 or 0, [6] underline 1 or 0 ]
        // Items from index [3] on may be missing

        int fontWeight = Typeface.NORMAL;
        int sizeIndex = 0;
        int colorId = 0;
        int alignment = 0;

        if ( !stylingInfo.isEmpty())
        {
            // split drops trailing empty items, so a string ending in pipes yields fewer items
            // than its separators.
            String[] styleParms = stylingInfo.split( "\\|" ); // note special regex character to "|"
            String fontCode = styleParms[0];
            sizeIndex = ( Integer.parseInt( styleParms[1] ) - indent );
            colorId = Integer.parseInt( styleParms[2] );

            // Size in pixels is AppPreferences.textSp1 times (size item minus indent plus 17)
            // times scaleFactor; size item 2, indent 0 and scale 1 give 19 times textSp1.
            textView.setTextSize( TypedValue.COMPLEX_UNIT_PX, (AppPreferences.textSp1 * ( sizeIndex + 17 )) * scaleFactor );
            textView.setTextColor( NoteColors.getNamedColor( colorId ));

            // Three-item strings have no alignment and take the else below; items 4 to 6 are read
            // only when alignment is present.
            if ( styleParms.length > 3 )
            {
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
                {
                    // The stored number is used directly as a View text alignment constant; below
                    // API 17 alignment is skipped.
                    alignment = Integer.parseInt( styleParms[3] );
                    textView.setTextAlignment( alignment );
                }

                if ( styleParms.length > 4 )
                {
                    // Bold and italics are combined as Typeface style flags (bold 1 + italic 2 = 3)
                    fontWeight = Integer.parseInt( styleParms[4] );

                    if ( Integer.parseInt( styleParms[5] ) == 1 )
                    {
                        fontWeight += Typeface.ITALIC;
                    }

                    // Copying the current text into a SpannableString keeps its spans, so earlier
                    // underlines can be found and removed before the text is set back.
                    CharSequence text = textView.getText();
                    SpannableString spannableText = new SpannableString( text );

                    if ( Integer.parseInt( styleParms[6] ) == 1 )
                    {
                        spannableText.setSpan(new UnderlineSpan(), 0, text.length(), 0 );
                        textView.setText( spannableText );
                    }
                    else
                    {
                        // Remove any underline spans applied before
                        for ( UnderlineSpan underlineSpan : spannableText.getSpans( 0, spannableText.length(), UnderlineSpan.class ))
                        {
                            spannableText.removeSpan( underlineSpan );
                        }
                        textView.setText( spannableText );
                    }
                }
            }
            else
            {
                // legacy format without alignment: align to the view start
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
                {
                    alignment = View.TEXT_ALIGNMENT_VIEW_START;
                    textView.setTextAlignment( alignment );
                }
            }

            // Runs last so the style flags from items 4 and 5 apply. A code without a cache entry
            // is resolved by getTypeface.
            textView.setTypeface( getTypeface( context, fontCode ), fontWeight );
        }
    }



    /**
     * Underlines the whole text of editText when item 6 of the style string is 1; it never removes
     * an underline, and strings with fewer than seven items leave the text alone.
     */
    public static void underlineEditText( String markupStr, EditText editText )
    {
        CharSequence text = editText.getText();

        if (( markupStr != null ) && ( !markupStr.isEmpty()))
        {
            String[] styleParms = markupStr.split( "\\|" );

            if (( styleParms .length > 6 ) && ( Integer.parseInt( styleParms[6] ) == 1 ))
            {
                SpannableString spannableText = new SpannableString( text );
                spannableText.setSpan( new UnderlineSpan(), 0, text.length(), 0 );
                editText.setText( spannableText );
            }
        }
    }



    /**
     * Fills the cache only while it is empty: codes 0 to 2 map to platform typefaces, 3 to 5 to
     * the typefaces of views in an inflated layout.
     */
    static void loadFontCache( Context context )
    {
        // The fonts are mapped to a string index in the font menu

        if ( typefaceCache.isEmpty())
        {
            // Assign API default fonts, the others are taken from the views of a layout
            typefaceCache.put( "0", Typeface.SANS_SERIF );
            typefaceCache.put( "1", Typeface.SERIF );
            typefaceCache.put( "2", Typeface.MONOSPACE );

            // The inflated layout is attached to nothing; it is only read for its views'
            // typefaces.
            View rootView = View.inflate( context, R.layout.absurd_text_font, null );
            TextView textView = rootView.findViewById( R.id.font_serif_mono );
            typefaceCache.put( "3", textView.getTypeface());

            textView = rootView.findViewById( R.id.font_casual );
            typefaceCache.put( "4", textView.getTypeface());

            textView = rootView.findViewById( R.id.font_cursive );
            typefaceCache.put( "5", textView.getTypeface());
        }
    }



    /**
     * Returns the cached typeface for fontCode, loading the fixed codes first if the cache is
     * empty. Any other code is looked up as a font resource of that name in the app package, and
     * the result, or the SANS_SERIF fallback, is cached under the code so later calls skip the
     * lookup.
     */
    public static Typeface getTypeface( Context context, String fontCode )
    {
        // Load into the Typeface cache, mapped by the font code

        if ( typefaceCache.isEmpty())
        {
            loadFontCache( context );
        }

        Typeface typeface = typefaceCache.get( fontCode );

        if ( typeface == null )
        {
            int fontId ;

            // getIdentifier returns 0 when the package has no font resource of that name; a
            // NotFoundException or NullPointerException from the lookup leads to the SANS_SERIF
            // fallback.
            try
            {
                // lookup the font resource id by name
                fontId = context.getResources().getIdentifier(( fontCode ),
                        "font", context.getPackageName());

                // get the typeface
                typeface = ResourcesCompat.getFont( context, fontId );
            }
            catch ( Resources.NotFoundException | NullPointerException nf )
            {
                // No resource ID for this font code, use the device default
                typeface = Typeface.SANS_SERIF;
            }

            // cache the font
            typefaceCache.put( fontCode, typeface );
        }

        return typeface;
    }
}
