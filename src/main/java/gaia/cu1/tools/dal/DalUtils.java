package gaia.cu1.tools.dal;

import java.util.List;
import java.util.ListIterator;

/**
 * General utilities for the dal package.
 * (Try to avoid package-access and use public since you never know who may need your tools.)
 *
 */
public class DalUtils {

   private DalUtils() {
   }

   /**
    * Trims the strings (leading and trailing blanks) in the input array.
    * @param strings array of strings to trim
    * @return the new array with trimmed elements
    */
   public static String[] trimStrings(String[] strings) {
      // A null array returns null. Null elements stay null in the new array, and the input array
      // is not modified.
      if (strings == null) {
         return null;
      }
      String[] result = new String[strings.length];
      for (int i = 0; i < strings.length; i++) {
         if (strings[i] != null) {
            result[i] = strings[i].trim();
         }
      }
      return result;
   }

   /**
    * Scans the argument list for {@code null} elements.
    * DO NOT USE THIS IN CRITICAL PATH CODE.
    * @param list list to inspect
    * @return {@code true} if a {@code null} element was found; {@code false} if list is {@code null}
    */
   public static boolean hasNullEntries(List<?> list) {
      if (list == null) {
         return false;
      }

      for (Object o : list) {
         if (o == null) {
            return true;
         }

      }
      return false;
   }

   /**
    * Makes all element strings in the list uppercase.
    * @param list a list of strings
    */
   public static void toUpperCase(List<String> list) {
      if (list == null) {
         return;
      }

      // Elements are replaced in place through ListIterator.set(), so the list must support set().
      // Null elements stay null. toUpperCase() uses the default locale.
      for (ListIterator<String> lIt = list.listIterator(); lIt.hasNext();) {
         String current = lIt.next();
         if (current != null) {
            current = current.toUpperCase();
         }
         lIt.set(current);
      }
   }

   /**
    * Strips all SQL sections (single and double) quoted string.
    * @param string the input string
    * @return a new copy of the string with the quoted sections (and containing quotes) removed
    */
   public static String stripQuotedSections(String string) {
      if (string == null) {
         return string;
      }

      StringBuilder sb = new StringBuilder(string.length());
      boolean isDoubleQuoteOn = false;
      boolean isSingleQuoteOn = false;


      for (int i = 0; i < string.length(); i++) {
         boolean keep = true;
         char c = string.charAt(i);
         // A quote character opens or closes a section only outside the other quote type. The
         // quote characters themselves are never kept.
         switch (c) {
         case '"': 
            if (!isSingleQuoteOn) {
               isDoubleQuoteOn = !isDoubleQuoteOn;
               keep = false;
            }            
            break;
         case '\'':
            if (!isDoubleQuoteOn) {
               isSingleQuoteOn = !isSingleQuoteOn;
               keep = false;
            }
            break;
         default:
            break;
         }

         // Example: "a 'b\"c' d" becomes "a  d". An unterminated quote drops the rest of the
         // string.
         if (!isDoubleQuoteOn && !isSingleQuoteOn && keep) {
            sb.append(c);
         }
      }
      return sb.toString();
   }

   /**
    * Tests if a {@code searchItem} is present in the given {@code stringArray}
    * @param searchItem a string to search for
    * @param stringArray the string array
    * @param isCaseSensitive {@code true} if search should be case sensitive
    * @return {@code true} if the search item was found; {@code false} if {@code stringArray} is null.
    */
   public static boolean containsString(String searchItem, String[] stringArray, boolean isCaseSensitive) {
      if (stringArray == null) {
         return false;
      }

      // Elements must be non-null. A null element throws NullPointerException, while a null
      // searchItem simply never matches.
      for (int i = 0; i < stringArray.length; i++) {
         if (isCaseSensitive) {
            if (stringArray[i].equals(searchItem)) {
               return true;
            }
         } else {
            if (stringArray[i].equalsIgnoreCase(searchItem)) {
               return true;
            }
         }
      }
      return false;
   }


}
