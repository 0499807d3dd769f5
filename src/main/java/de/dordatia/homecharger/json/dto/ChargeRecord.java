package de.dordatia.homecharger.json.dto;

import com.google.gson.JsonObject;

import de.dordatia.homecharger.json.JsonRequestDTO;
import de.dordatia.homecharger.json.JsonResponseDTO;
import de.dordatia.homecharger.json.JsonUtils;

import java.util.Date;

/**
 * The Charge Record.<br>
 *
 */
public class ChargeRecord implements JsonRequestDTO, JsonResponseDTO {

   /** The Constant serialVersionUID. */
   private static final long serialVersionUID = 1L;

   /** The start. */
   public final Date start;

   /** The stop. */
   public final Date stop;

   /** The charged energy (Wh). */
   public final Integer chgNrg;

   /** The charging costs (c/1000kWh). */
   public final Integer chgCosts;

   /** The uid. */
   public final String uid;

   /**
    * Instantiates a new charge record.
    *
    * @param jsonObject the JSON object
    */
   public ChargeRecord(JsonObject jsonObject) {
      // Start and Stop are seconds since the epoch. The cast to long comes before the
      // multiplication by 1000, because the int product would overflow for any value above 2147483
      // seconds.
      this.start = new Date(((long) (jsonObject.get("Start").getAsInt())) * 1000);
      this.stop = new Date(((long) (jsonObject.get("Stop").getAsInt())) * 1000);
      // ChgNrg is required: a JSON null throws here, while ChgCosts and Uid map a JSON null to
      // null.
      this.chgNrg = jsonObject.get("ChgNrg").getAsInt();
      this.chgCosts = jsonObject.get("ChgCosts").isJsonNull() ? null : jsonObject.get("ChgCosts").getAsInt();
      this.uid = jsonObject.get("Uid").isJsonNull() ? null : jsonObject.get("Uid").getAsString();
   }

   /**
    * Instantiates a new charge record.
    *
    * @param start the start in seconds
    * @param stop the stop in seconds
    * @param chgNrg the chg nrg
    * @param chgCosts the chg costs
    * @param uid the uid
    */
   public ChargeRecord(final int start, final int stop, final int chgNrg, final int chgCosts, final String uid) {
      super();
      // Same long cast as in the JSON constructor, for the same overflow reason.
      this.start = new Date(((long) start) * 1000);
      this.stop = new Date(((long) stop) * 1000);
      this.chgNrg = chgNrg;
      this.chgCosts = chgCosts;
      this.uid = uid;
   }

   /**
    * Gets the JSON string for the charge record.
    *
    * @return the JSON string
    */
   @Override
   public String getJsonString() {
      // Dividing getTime by 1000 turns the dates back into whole seconds and drops any
      // milliseconds. A null chgCosts prints as null through %d, and so does a null uid through %s.
      return String.format("{ \"Start\":%d, \"Stop\":%d, \"ChgNrg\":%d, \"ChgCosts\":%d, \"Uid\":%s }", this.start.getTime() / 1000, this.stop.getTime() / 1000, this.chgNrg,
            this.chgCosts, JsonUtils.toJsonString(this.uid));
   }

   /**
    * Converts Charge Record to a String representation.
    * 
    * @return the string of ChargeRecord
    */
   @Override
   public String toString() {
      return "ChargeRecord [start=" + start + ", stop=" + stop + ", chgNrg=" + chgNrg + ", chgCosts=" + chgCosts + ", uid=" + uid + "]";
   }

}
