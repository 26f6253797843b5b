/**
 * A pending purchase. Types: 1 car (value is the car id), 2 team name, 3 level, 4 driver (value
 * is the person id).
 */
public class Purchase {
   public int cost;
   public byte type;
   /**
    * Held as text; ids are in decimal, so car 0x201 is "513".
    */
   public String value;

   public Purchase(int cost, byte type, String value) {
      this.cost = cost;
      this.type = type;
      this.value = value;
   }
}
