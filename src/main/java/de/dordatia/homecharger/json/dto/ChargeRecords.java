package de.dordatia.homecharger.json.dto;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.dordatia.homecharger.json.JsonResponseDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * The charge records.
 */
public class ChargeRecords implements JsonResponseDTO {

   /** The Constant serialVersionUID. */
   private static final long serialVersionUID = 1L;

   /** The transactions. */
   public final List<ChargeRecord> transactions;

   /** The remaining transactions. */
   public final int remTrans;

   /**
    * Instantiates a new charge records.
    *
    * @param jsonObject the JSON object
    */
   public ChargeRecords(JsonObject jsonObject) {
      this.transactions = new ArrayList<ChargeRecord>();
      // RemEntries must be present. It is read before the array, so a missing key throws before
      // any record is parsed.
      this.remTrans = jsonObject.get("RemEntries").getAsInt();
      JsonArray allCharges = jsonObject.getAsJsonArray("Transactions");
      // Records keep the array order. One malformed entry throws and discards the whole list.
      for (JsonElement jsonElement : allCharges) {
         this.transactions.add(new ChargeRecord(jsonElement.getAsJsonObject()));
      }
   }
}
