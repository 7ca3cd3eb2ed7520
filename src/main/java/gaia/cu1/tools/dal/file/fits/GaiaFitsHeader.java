package gaia.cu1.tools.dal.file.fits;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A FITS header that does not depend on a FITS library: its cards in order, each a key, a value and a comment.
 */
public class GaiaFitsHeader {

   /**
    * One card. The value is a Boolean, a Number or a String, or null for a card without a value (COMMENT,
    * HISTORY).
    */
   public static class Card {

      private final String key;

      private final Object value;

      private final String comment;

      public Card(String key, Object value, String comment) {
         this.key = key;
         this.value = value;
         this.comment = comment;
      }

      public String getKey() {
         return key;
      }

      public Object getValue() {
         return value;
      }

      public String getComment() {
         return comment;
      }
   }

   private final List<Card> cards = new ArrayList<>();

   /**
    * Appends a card after the existing ones.
    */
   public void addCard(String key, Object value, String comment) {
      cards.add(new Card(key, value, comment));
   }

   /**
    * @return the cards in header order (read only)
    */
   public List<Card> getCards() {
      return Collections.unmodifiableList(cards);
   }

   /**
    * @return the first card with that key, or null
    */
   public Card getCard(String key) {
      for (Card c : cards) {
         if (c.getKey().equals(key)) {
            return c;
         }
      }
      return null;
   }
}
