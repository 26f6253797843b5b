/**
 * A person. The persons of the game are in /person.txt, where each key has one value per person
 * id: name, salary and avatar.
 */
public class Person {
   /** Number of persons, which is also the number of places in a result. */
   public static int count;
   public String name;
   public int money;
   public int reputation;
   public int level;
   public int tier;
   public int progress;
   public int salary;
   public int avatar;
   /** 1-based finishing position. */
   public int position;

   static {
      // Class initialisation reads /person.txt, so a missing file makes the class fail to load.
      KeyValueFile props = people();
      // count is the number of consecutive name values from index 0. Counting stops at the first
      // missing one.
      while (props.getString("name", count) != null) {
         count++;
      }
   }

   public Person() {
   }

   public Person(int id) {
      // Each Person(id) reads the file again, so getAll reads it count + 1 times in all, the
      // static block included.
      KeyValueFile props = people();
      // An id at or past count gives a null name, and 0 for salary and avatar.
      this.name = props.getString("name", id);
      this.salary = props.getInt("salary", id, 0);
      this.avatar = props.getInt("avatar", id, 0);
   }

   public static Person[] getAll() {
      Person[] all = new Person[count];

      for (int i = 0; i < count; i++) {
         all[i] = new Person(i);
      }

      return all;
   }

   private static KeyValueFile people() {
      KeyValueFile props = new KeyValueFile();
      props.load(ResourceLoader.load("/person.txt", true));
      return props;
   }
}
