/*
 * Concatenates strings without a separator; a call with exactly five arguments picks the
 * StringBuilder overload over the varargs String one, and null parts appear as "null".
 */
package app.incaseof.support;

public final class Strings
{
    public static StringBuilder concat(String first, String second, String third, String fourth, String fifth)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(first).append(second).append(third).append(fourth).append(fifth);
        return sb;
    }

    public static String concat(String... parts)
    {
        return String.join("", parts);
    }
}
