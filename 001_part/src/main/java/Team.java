public class Team {
   public int id;
   /** Packed car value; the model id is in bits 8-15. */
   public int car;
   public String name;
   public int level;
   public int tier;
   /** Person id of the hired driver, -1 for none. */
   public short driverId = -1;

   public Team() {
   }

   /** Decodes a saved team: "id,car,level,tier,name". */
   public Team(byte[] raw) {
      // Fewer than five fields throws, and so does text in any of the first four.
      String[] fields = TextUtil.split(new String(raw), ',');
      this.id = Integer.parseInt(fields[0]);
      // For example, 256 is model 1 in bits 8-15.
      this.car = Integer.parseInt(fields[1]);
      this.level = Integer.parseInt(fields[2]);
      this.tier = Integer.parseInt(fields[3]);
      this.name = fields[4];
   }
}
