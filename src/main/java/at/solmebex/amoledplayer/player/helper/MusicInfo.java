/*
 * Turns playback positions in milliseconds into clock text such as "01:05" or "1:02:05", with int
 * and long overloads; the long versions narrow each part through GlobalFunctions.safeLongToInt.
 */
package at.solmebex.amoledplayer.player.helper;

public class MusicInfo {
    public static int getSecondsFromMillis(int milliseconds)
    {
        // Gives only the seconds within the current minute: 125000 ms is 125 s, and 125 % 60 is 5.
        return (milliseconds/1000)%60;
    }
    public static int getSecondsFromMillis(long milliseconds)
    {
        return GlobalFunctions.safeLongToInt((milliseconds/1000)%60);
    }
    public static long getMillisFromSeconds(int seconds)
    {
        return ((long)seconds) * 1000;
    }
    public static String showTimeFromMillis(long milliseconds)
    {
        int seconds = getSecondsFromMillis(milliseconds);
        int minutes = GlobalFunctions.safeLongToInt((milliseconds/60000)%60);
        // Hours wrap at 24 and are not padded here: 3725000 ms gives 1:02:05, while 65000 ms has
        // zero hours and gives 01:05.
        int hours = GlobalFunctions.safeLongToInt((milliseconds/3600000)%24);
        String time;
        String sseconds = digitStringTo2Digits("" + seconds);
        String sminutes = digitStringTo2Digits("" + minutes);
        if(hours < 1)
        {
            time = sminutes + ":" + sseconds;
        }
        else
        {
            time = hours + ":" + sminutes + ":" + sseconds;
        }
        return time;
    }
    public static String showTimeFromMillis(int milliseconds)
    {
        int seconds = getSecondsFromMillis(milliseconds);
        int minutes = (milliseconds/60000)%60;
        int hours = (milliseconds/3600000)%24;
        String time;
        String sseconds = digitStringTo2Digits("" + seconds);
        String sminutes = digitStringTo2Digits("" + minutes);
        // Unlike the long overload, hours are padded here, so 3725000 ms gives 01:02:05; the hour
        // part is dropped only when it pads to "00".
        String shours = digitStringTo2Digits("" + hours);
        if(shours.equalsIgnoreCase("00"))
        {
            time = sminutes + ":" + sseconds;
        }
        else
        {
            time = shours + ":" + sminutes + ":" + sseconds;
        }
        return time;
    }

    /**
     * @param input string digit
     * @return if input.lenghth < 2 "0" + input
     *          else input
     */
    public static String digitStringTo2Digits(String input)
    {
        String s;
        if(input.length() < 2)
        {
            s = "0" + input;
        }
        else
        {
            s = input;
        }
        return s;
    }
}
