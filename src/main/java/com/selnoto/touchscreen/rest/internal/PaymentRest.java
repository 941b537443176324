/*
 * Routes payment REST requests to the handler selected by a numeric payment type id, and moves
 * card data between a Payment and the PaymentCardData that handlers use. handleRequest reads two
 * path tokens and checks the HTTP method. It then calls one private wrapper per operation, and
 * each wrapper unpacks the request's Data body, calls the handler and wraps the result with
 * Application.generateResponseMessage. getCardData and switchKey decrypt card fields held under
 * the local Security instance, optionally re-encrypt them with a supplied RSA key, and
 * Base64-encode them. setCardData copies handler data back onto a Payment.
 */
package com.selnoto.touchscreen.rest.internal;

import com.codename1.io.Log;
import com.codename1.util.Base64;
import com.selnoto.db.MappableBoolean;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.host.GiftHandler;
import com.selnoto.host.PMSHandler;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentHandlerAdapter;
import com.selnoto.host.PublicKey;
import com.selnoto.host.PublicKeyMismatchException;
import com.selnoto.net.Security;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.util.Status;

import java.util.StringTokenizer;

import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * All members are static and the class keeps no fields, so each call works only from its arguments
 * and from the handlers returned by Manager.
 */
public class PaymentRest extends com.selnoto.rest.internal.PaymentRest {
   /**
    * The next two tokens are taken as the payment type id and the operation; for example, tokens
    * "5" then "sale" on a POST call sale(message, "5"). Null is returned when either token is
    * missing, when the operation is unknown, or when the method does not match. Every operation
    * requires POST except publicKey, which requires GET. Tokens after the operation are ignored.
    */
   public static ResponseEventMessage handleRequest(Store store, Terminal terminal, RequestEventMessage message, StringTokenizer tokenizer) throws Exception {
      if (tokenizer.hasMoreElements()) {
         String id = tokenizer.nextToken();
         if (tokenizer.hasMoreTokens()) {
            String operation = tokenizer.nextToken();
            switch (operation) {
               case "activate":
                  if (message.isPost()) {
                     return activate(message, id);
                  }
                  break;
               case "adjust":
                  if (message.isPost()) {
                     return adjust(message, id);
                  }
                  break;
               case "auth":
                  if (message.isPost()) {
                     return auth(message, id);
                  }
                  break;
               case "sale":
                  if (message.isPost()) {
                     return sale(message, id);
                  }
                  break;
               case "refund":
                  if (message.isPost()) {
                     return refund(message, id);
                  }
                  break;
               case "cancel":
                  if (message.isPost()) {
                     return cancel(message, id);
                  }
                  break;
               case "balance":
                  if (message.isPost()) {
                     return getBalance(message, id);
                  }
                  break;
               case "addBalance":
                  if (message.isPost()) {
                     return addBalance(message, id);
                  }
                  break;
               case "transfer":
                  if (message.isPost()) {
                     return transferBalance(message, id);
                  }
                  break;
               case "folioInfo":
                  if (message.isPost()) {
                     return folioInfo(message, id);
                  }
                  break;
               case "openBatch":
                  if (message.isPost()) {
                     return openBatch(message, id);
                  }
                  break;
               case "closeBatch":
                  if (message.isPost()) {
                     return closeBatch(message, id);
                  }
                  break;
               // publicKey is the only route that reads no request body, and it is the only one
               // served on GET.
               case "publicKey":
                  if (message.isGet()) {
                     return getPublicKey(message, id);
                  }
                  break;
            }
         }
      }
      // Reached for any unmatched path, operation or method, so the caller receives null rather
      // than a response message.
      return null;
   }

   // Maps the payment type id from the request path to its handler
   private static PaymentHandlerAdapter getPaymentHandler(RequestEventMessage message, String id) {
      // Integer.parseInt throws NumberFormatException for a non-numeric id, and that exception
      // propagates out of handleRequest. PAYMENT_CREDIT and PAYMENT_CREDIT_AUTH_ONLY resolve to
      // the same credit handler, and any type id not listed here gives null.
      switch (Integer.parseInt(id)) {
         case Payment.PAYMENT_CREDIT:
         case Payment.PAYMENT_CREDIT_AUTH_ONLY:
            return Manager.getCreditPaymentHandler();
         case Payment.PAYMENT_GIFT:
            return Manager.getGiftPaymentHandler();
         case Payment.PAYMENT_ROOM_CHARGE:
            return Manager.getRoomChargePaymentHandler();
         case Payment.PAYMENT_ONLINE_CREDIT:
            return Manager.getOnlineCreditPaymentHandler();
         case Payment.PAYMENT_PLAY_CARD:
            return Manager.getPlayCardPaymentHandler();
      }
      return null;
   }

   private static ResponseEventMessage sale(RequestEventMessage message, String id) throws Exception {
      ResponseEventMessage ret = null;
      // This is the pattern for the wrappers below. A body that is not a Data instance yields a
      // null response. A PublicKeyMismatchException from the handler becomes a normal response,
      // and any other exception propagates to the caller of handleRequest.
      if (message.getMappable() instanceof Data) {
         Data data = (Data)message.getMappable();
         try {
            ret = Application.generateResponseMessage(message, getPaymentHandler(message, id).sale(data.getSignature(), data.getConfig(), data.getCardData()));
         } catch (PublicKeyMismatchException ex) {
            // The mismatch is logged, then answered with a Status whose message is the exception's
            // fully qualified class name, instead of an exception being thrown.
            Log.e(ex);
            ret = Application.generateResponseMessage(message, new Status(true, 0, ex.getClass().getName()));
         }
      }
      return ret;
   }

   private static ResponseEventMessage auth(RequestEventMessage message, String id) throws Exception {
      ResponseEventMessage ret = null;
      if (message.getMappable() instanceof Data) {
         Data data = (Data)message.getMappable();
         try {
            // Identical to sale apart from calling authorize; the signature, config and card data
            // from the body are passed through unchanged.
            ret = Application.generateResponseMessage(message, getPaymentHandler(message, id).authorize(data.getSignature(), data.getConfig(), data.getCardData()));
         } catch (PublicKeyMismatchException ex) {
            Log.e(ex);
            ret = Application.generateResponseMessage(message, new Status(true, 0, ex.getClass().getName()));
         }
      }
      return ret;
   }

   private static ResponseEventMessage cancel(RequestEventMessage message, String id) throws Exception {
      ResponseEventMessage ret = null;
      if (message.getMappable() instanceof Data) {
         Data data = (Data)message.getMappable();
         try {
            ret = Application.generateResponseMessage(message, getPaymentHandler(message, id).cancel(data.getSignature(), data.getConfig(), data.getCardData()));
         } catch (PublicKeyMismatchException ex) {
            Log.e(ex);
            ret = Application.generateResponseMessage(message, new Status(true, 0, ex.getClass().getName()));
         }
      }
      return ret;
   }

   private static ResponseEventMessage adjust(RequestEventMessage message, String id) throws Exception {
      ResponseEventMessage ret = null;
      if (message.getMappable() instanceof Data) {
         Data data = (Data)message.getMappable();
         try {
            ret = Application.generateResponseMessage(message, getPaymentHandler(message, id).adjust(data.getSignature(), data.getConfig(), data.getCardData()));
         } catch (PublicKeyMismatchException ex) {
            Log.e(ex);
            ret = Application.generateResponseMessage(message, new Status(true, 0, ex.getClass().getName()));
         }
      }
      return ret;
   }

   private static ResponseEventMessage refund(RequestEventMessage message, String id) throws Exception {
      ResponseEventMessage ret = null;
      if (message.getMappable() instanceof Data) {
         Data data = (Data)message.getMappable();
         try {
            ret = Application.generateResponseMessage(message, getPaymentHandler(message, id).refund(data.getSignature(), data.getConfig(), data.getCardData()));
         } catch (PublicKeyMismatchException ex) {
            Log.e(ex);
            ret = Application.generateResponseMessage(message, new Status(true, 0, ex.getClass().getName()));
         }
      }
      return ret;
   }

   private static ResponseEventMessage activate(RequestEventMessage message, String id) throws Exception {
      ResponseEventMessage ret = null;
      if (message.getMappable() instanceof Data) {
         Data data = (Data)message.getMappable();
         try {
            // The cast requires the id to resolve to a handler that implements GiftHandler.
            // Otherwise the ClassCastException propagates, because only PublicKeyMismatchException
            // is caught.
            ret = Application.generateResponseMessage(message, ((GiftHandler)getPaymentHandler(message, id)).activate(data.getSignature(), data.getConfig(), data.getCardData()));
         } catch (PublicKeyMismatchException ex) {
            Log.e(ex);
            ret = Application.generateResponseMessage(message, new Status(true, 0, ex.getClass().getName()));
         }
      }
      return ret;
   }

   private static ResponseEventMessage addBalance(RequestEventMessage message, String id) throws Exception {
      ResponseEventMessage ret = null;
      if (message.getMappable() instanceof Data) {
         Data data = (Data)message.getMappable();
         try {
            // Needs a GiftHandler in the same way as activate, and the card data goes to
            // addBalance unchanged.
            ret = Application.generateResponseMessage(message, ((GiftHandler)getPaymentHandler(message, id)).addBalance(data.getSignature(), data.getConfig(), data.getCardData()));
         } catch (PublicKeyMismatchException ex) {
            Log.e(ex);
            ret = Application.generateResponseMessage(message, new Status(true, 0, ex.getClass().getName()));
         }
      }
      return ret;
   }

   private static ResponseEventMessage getBalance(RequestEventMessage message, String id) throws Exception {
      ResponseEventMessage ret = null;
      if (message.getMappable() instanceof Data) {
         Data data = (Data)message.getMappable();
         try {
            // Also cast to GiftHandler; the balance result from the handler is wrapped into the
            // response.
            ret = Application.generateResponseMessage(message, ((GiftHandler)getPaymentHandler(message, id)).getBalance(data.getSignature(), data.getConfig(), data.getCardData()));
         } catch (PublicKeyMismatchException ex) {
            Log.e(ex);
            ret = Application.generateResponseMessage(message, new Status(true, 0, ex.getClass().getName()));
         }
      }
      return ret;
   }

   private static ResponseEventMessage transferBalance(RequestEventMessage message, String id) throws Exception {
      ResponseEventMessage ret = null;
      if (message.getMappable() instanceof Data) {
         Data data = (Data)message.getMappable();
         try {
            // The only operation that passes two card records: the usual one, plus a second from
            // getCardDataFrom.
            ret = Application.generateResponseMessage(message, ((GiftHandler)getPaymentHandler(message, id)).transferBalance(data.getSignature(), data.getConfig(), data.getCardData(), data.getCardDataFrom()));
         } catch (PublicKeyMismatchException ex) {
            Log.e(ex);
            ret = Application.generateResponseMessage(message, new Status(true, 0, ex.getClass().getName()));
         }
      }
      return ret;
   }

   private static ResponseEventMessage folioInfo(RequestEventMessage message, String id) throws Exception {
      ResponseEventMessage ret = null;
      if (message.getMappable() instanceof Data) {
         Data data = (Data)message.getMappable();
         try {
            // Requires the id to map to a handler implementing PMSHandler, or the cast throws.
            ret = Application.generateResponseMessage(message, ((PMSHandler)getPaymentHandler(message, id)).folioInfo(data.getSignature(), data.getConfig(), data.getCardData()));
         } catch (PublicKeyMismatchException ex) {
            Log.e(ex);
            ret = Application.generateResponseMessage(message, new Status(true, 0, ex.getClass().getName()));
         }
      }
      return ret;
   }

   private static ResponseEventMessage openBatch(RequestEventMessage message, String id) throws Exception {
      ResponseEventMessage ret = null;
      if (message.getMappable() instanceof Data) {
         Data data = (Data)message.getMappable();
         // No exception is caught here, including PublicKeyMismatchException. Whatever the handler
         // returns is not used, and the response is MappableBoolean(true) whenever openBatch
         // returns without throwing.
         getPaymentHandler(message, id).openBatch(data.getSignature(), data.getConfig());
         ret = Application.generateResponseMessage(message, new MappableBoolean(true));
      }
      return ret;
   }

   private static ResponseEventMessage closeBatch(RequestEventMessage message, String id) throws Exception {
      ResponseEventMessage ret = null;
      if (message.getMappable() instanceof Data) {
         Data data = (Data)message.getMappable();
         try {
            // Passes data.getRefs() in place of card data; the key mismatch is handled as in sale.
            ret = Application.generateResponseMessage(message, getPaymentHandler(message, id).closeBatch(data.getSignature(), data.getConfig(),  data.getRefs()));
         } catch (PublicKeyMismatchException ex) {
            Log.e(ex);
            ret = Application.generateResponseMessage(message, new Status(true, 0, ex.getClass().getName()));
         }
      }
      return ret;
   }

   private static ResponseEventMessage getPublicKey(RequestEventMessage message, String id) {
      // Builds the response only from the handler's key, wrapped in a PublicKey mappable, so the
      // request body is not consulted.
      return Application.generateResponseMessage(message, new PublicKey(getPaymentHandler(message, id).getPublicKey()));
   }

   public static PaymentCardData getCardData(Payment payment, boolean cardData) throws Exception {
      // Passing a null key makes the overload skip RSA re-encryption. The returned fields then
      // hold the locally decrypted values, only Base64-encoded.
      return getCardData(null, payment, cardData);
   }

   /**
    * Builds a new PaymentCardData from the payment without modifying the payment. Sensitive fields
    * go through local decryption and optional RSA encryption, while amounts and reference fields
    * are copied as they are.
    */
   public static PaymentCardData getCardData(RSAKeyParameters rsaKeyParameters, Payment payment, boolean cardData) throws Exception {
      byte[] data;
      PaymentCardData ret = new PaymentCardData();
      // With cardData false, no card field is read or set; only the amount and reference fields
      // after this block are filled.
      if (cardData) {
         // When track data is present, number and expiration date are stored encrypted
         boolean encrypt = false;
         // Each present track is Base64-decoded, decrypted with the local Security instance,
         // re-encrypted with the RSA key when one is given, and Base64-encoded again.
         if (payment.getTrack1() != null) {
            data = Security.getInstance().decrypt(Base64.decode(payment.getTrack1()));
            if (rsaKeyParameters != null) {
               data = Security.encrypt(rsaKeyParameters, data);
            }
            ret.setTrack1(Base64.encode(data));
            encrypt = true;
         }
         if (payment.getTrack2() != null) {
            data = Security.getInstance().decrypt(Base64.decode(payment.getTrack2()));
            if (rsaKeyParameters != null) {
               data = Security.encrypt(rsaKeyParameters, data);
            }
            ret.setTrack2(Base64.encode(data));
            encrypt = true;
         }
         if (payment.getTrack3() != null) {
            data = Security.getInstance().decrypt(Base64.decode(payment.getTrack3()));
            if (rsaKeyParameters != null) {
               data = Security.encrypt(rsaKeyParameters, data);
            }
            ret.setTrack3(Base64.encode(data));
            encrypt = true;
         }
         if (payment.getNumber() != null) {
            // encrypt is true only if at least one track was present. In that case the number is
            // treated as Base64 ciphertext; otherwise its raw string bytes are used.
            if (encrypt) {
               data = Security.getInstance().decrypt(Base64.decode(payment.getNumber().getBytes()));
            } else {
               data = payment.getNumber().getBytes();
            }
            // The masked number is filled only in the plain-text case, so a payment with any track
            // yields no masked number.
            if (!encrypt) {
               ret.setMaskedNumber(Payment.maskNumber(payment.getNumber()));
            }
            if (rsaKeyParameters != null) {
               data = Security.encrypt(rsaKeyParameters, data);
            }
            ret.setNumber(Base64.encode(data));
         }
         if (payment.getExpDate() != null) {
            if (encrypt) {
               // Follows the same rule as the number: the expiry date is decrypted only when a
               // track was present.
               data = Security.getInstance().decrypt(Base64.decode(payment.getExpDate().getBytes()));
            } else {
               data = payment.getExpDate().getBytes();
            }
            if (rsaKeyParameters != null) {
               data = Security.encrypt(rsaKeyParameters, data);
            }
            ret.setExpDate(Base64.encode(data));
         }
         // The security code is never locally decrypted. Its raw bytes are RSA-encrypted only when
         // a key is given, then Base64-encoded.
         if (payment.getCardSecurityCode() != null) {
            data = payment.getCardSecurityCode().getBytes();
            if (rsaKeyParameters != null) {
               data = Security.encrypt(rsaKeyParameters, data);
            }
            ret.setCardSecurityCode(Base64.encode(data));
         }
      }
      // Surcharge and change are folded into the subtotal, and gratuity into the tip. For example,
      // subtotal 2000, surcharge 60, change 0, tip 300 and gratuity 100 give a subtotal of 2060
      // and a tip of 400.
      ret.setSubTotal(payment.getSubTotal() + payment.getSurcharge() + payment.getChange());
      ret.setTip(payment.getTip() + payment.getGratuity());
      ret.setTax(payment.getTax());
      ret.setApproval(payment.getApproval());
      // A null or empty confirmation value defaults to "0"; any other value is copied unchanged.
      ret.setCardSecurityCodePresence(payment.getCardSecurityCodeConf() != null && ! payment.getCardSecurityCodeConf().isEmpty() ? payment.getCardSecurityCodeConf() : "0");
      ret.setRefNumber(payment.getReferenceNumber());
      // The AVS data field carries the payment's zip code.
      ret.setAvsData(payment.getZipCode());
      return ret;
   }

   /**
    * Rewrites the fields of an existing PaymentCardData in place, following the same rules as
    * getCardData. Tracks are always treated as local ciphertext, the number and expiry date only
    * when a track is present, and the security code never. The object must still hold values under
    * the local key, since afterwards each field holds RSA ciphertext, or the decrypted value when
    * the key is null. Unlike getCardData, no masked number is set.
    */
   public static void switchKey(RSAKeyParameters rsaKeyParameters, PaymentCardData data) throws Exception {
      Log.p("***** switchKey *****");
      byte[] buffer;
      // Set once any track is found. It decides below whether the number and expiry date are
      // decoded and decrypted or used as raw bytes.
      boolean encrypt = false;
      if (data.getTrack1() != null) {
         buffer = Security.getInstance().decrypt(Base64.decode(data.getTrack1().getBytes()));
         if (rsaKeyParameters != null) {
            buffer = Security.encrypt(rsaKeyParameters, buffer);
         }
         data.setTrack1(Base64.encode(buffer));
         encrypt = true;
      }
      if (data.getTrack2() != null) {
         buffer = Security.getInstance().decrypt(Base64.decode(data.getTrack2().getBytes()));
         if (rsaKeyParameters != null) {
            buffer = Security.encrypt(rsaKeyParameters, buffer);
         }
         data.setTrack2(Base64.encode(buffer));
         encrypt = true;
      }
      if (data.getTrack3() != null) {
         buffer = Security.getInstance().decrypt(Base64.decode(data.getTrack3().getBytes()));
         if (rsaKeyParameters != null) {
            buffer = Security.encrypt(rsaKeyParameters, buffer);
         }
         data.setTrack3(Base64.encode(buffer));
         encrypt = true;
      }
      // When no track was present, the number's raw string bytes are encoded, so a plain number
      // becomes its Base64 form.
      if (data.getNumber() != null) {
         if (encrypt) {
            buffer = Security.getInstance().decrypt(Base64.decode(data.getNumber().getBytes()));
         } else {
            buffer = data.getNumber().getBytes();
         }
         if (rsaKeyParameters != null) {
            buffer = Security.encrypt(rsaKeyParameters, buffer);
         }
         data.setNumber(Base64.encode(buffer));
      }
      if (data.getExpDate() != null) {
         if (encrypt) {
            buffer = Security.getInstance().decrypt(Base64.decode(data.getExpDate().getBytes()));
         } else {
            buffer = data.getExpDate().getBytes();
         }
         if (rsaKeyParameters != null) {
            buffer = Security.encrypt(rsaKeyParameters, buffer);
         }
         data.setExpDate(Base64.encode(buffer));
      }
      if (data.getCardSecurityCode() != null) {
         // The security code is only optionally RSA-encrypted and then Base64-encoded, with no
         // local decryption.
         buffer = data.getCardSecurityCode().getBytes();
         if (rsaKeyParameters != null) {
            buffer = Security.encrypt(rsaKeyParameters, buffer);
         }
         data.setCardSecurityCode(Base64.encode(buffer));
      }
   }

   public static void setCardData(Payment payment, PaymentCardData paymentCardData) {
      // A null argument leaves the payment untouched. Otherwise every field is overwritten,
      // including with nulls from the source.
      if (paymentCardData != null) {
         payment.setName(paymentCardData.getName());
         payment.setNumber(paymentCardData.getNumber());
         payment.setExpDate(paymentCardData.getExpDate());
         payment.setCardSecurityCode(paymentCardData.getCardSecurityCode());
         // Tracks are stored as the bytes of their strings, using String.getBytes() with the
         // platform default charset.
         payment.setTrack1(paymentCardData.getTrack1() == null ? null : paymentCardData.getTrack1().getBytes());
         payment.setTrack2(paymentCardData.getTrack2() == null ? null : paymentCardData.getTrack2().getBytes());
         payment.setTrack3(paymentCardData.getTrack3() == null ? null : paymentCardData.getTrack3().getBytes());     
         // Relies on setNumber having run above, because it reads the number just copied. The card
         // type is derived only for the three credit types with a non-empty number. That number is
         // expected to be Base64 of local ciphertext, and it is decrypted and read as UTF-8 before
         // Payment.getCardType inspects it.
         if ((payment.getType() == Payment.PAYMENT_CREDIT || 
            payment.getType() == Payment.PAYMENT_EXT_CREDIT || 
            payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) && 
            (payment.getNumber() != null && payment.getNumber().length() > 0)) {
            try {
               payment.setCardType(Payment.getCardType(new String(Security.getInstance().decrypt(Base64.decode(payment.getNumber().getBytes())), "UTF8")));
            } catch (Exception ex) {
               // A decode or decrypt failure is only logged. The card type keeps its previous
               // value, and the fields already copied stay set.
               Log.e(ex);
            }
         }
      }
   }
}
