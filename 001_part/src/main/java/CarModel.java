/** A car model of /car.txt, whose key price has one value per model id. */
public class CarModel {
   public int price;

   public CarModel(int model) {
      KeyValueFile props = new KeyValueFile();
      // Reloads /car.txt on each construction. A missing file throws, and a model with no price
      // line gets 0.
      props.load(ResourceLoader.load("/car.txt", true));
      this.price = props.getInt("price", model, 0);
   }
}
