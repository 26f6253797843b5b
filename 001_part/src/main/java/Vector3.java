/** A vector in fixed point with 20 fraction bits. */
public class Vector3 {
   public long x;
   public long y;
   public long z;

   public Vector3() {
   }

   public Vector3(long x, long y, long z) {
      this.x = x;
      this.y = y;
      this.z = z;
   }

   public void set(Vector3 v) {
      this.x = v.x;
      this.y = v.y;
      this.z = v.z;
   }

   /**
    * Squared distance to v, in fixed point with 20 fraction bits. Each difference drops 10 bits
    * before it is squared, so world-sized distances do not overflow.
    */
   public long distanceSquared(Vector3 v) {
      // Shifting before squaring leaves 10 fraction bits per difference, so the square has 20. For
      // 2000 units, (2000 << 10)^2 is 4,000,000 << 20.
      long dx = this.x - v.x >> 10;
      long dy = this.y - v.y >> 10;
      long dz = this.z - v.z >> 10;
      return dx * dx + dy * dy + dz * dz;
   }
}
