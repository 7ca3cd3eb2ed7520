package gaia.cu1.tools.dal.file.fits;

import gaia.cu1.tools.exception.GaiaRuntimeException;

import java.util.Iterator;

import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;
import nom.tam.fits.HeaderCardException;

/**
 * Converts between {@link GaiaFitsHeader} and the nom-tam-fits {@link Header}, card by card.
 */
public final class GaiaNomTamFitsFactory {

   private GaiaNomTamFitsFactory() {
   }

   /**
    * @param h a header, or null
    * @return a nom-tam header holding the same cards in the same order, or null for null
    * @throws GaiaRuntimeException if a card is not valid FITS
    */
   public static Header fromGaiaFitsHeader(GaiaFitsHeader h) {
      if (h == null) {
         return null;
      }
      Header header = new Header();
      for (GaiaFitsHeader.Card c : h.getCards()) {
         Object v = c.getValue();
         try {
            if (v instanceof Boolean) {
               header.addValue(c.getKey(), (Boolean) v, c.getComment());
            } else if (v instanceof Number) {
               header.addValue(c.getKey(), (Number) v, c.getComment());
            } else if (v != null) {
               header.addValue(c.getKey(), v.toString(), c.getComment());
            } else {
               header.addLine(HeaderCard.createCommentStyleCard(c.getKey(), c.getComment()));
            }
         } catch (HeaderCardException e) {
            throw new GaiaRuntimeException("Invalid FITS header card " + c.getKey(), e);
         }
      }
      return header;
   }

   /**
    * @param header a nom-tam header, or null
    * @return its cards in order, with their values typed (Boolean, Number or String), or null for null
    */
   public static GaiaFitsHeader toGaiaFitsHeader(Header header) {
      if (header == null) {
         return null;
      }
      GaiaFitsHeader h = new GaiaFitsHeader();
      for (Iterator<HeaderCard> it = header.iterator(); it.hasNext();) {
         HeaderCard c = it.next();
         Class<?> type = c.valueType();
         Object value = null;
         if (type == Boolean.class || (type != null && Number.class.isAssignableFrom(type))) {
            value = c.getValue(type, null);
         } else if (type != null) {
            value = c.getValue();
         }
         h.addCard(c.getKey(), value, c.getComment());
      }
      return h;
   }
}
