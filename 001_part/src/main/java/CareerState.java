/*
 * Keeps a single career record for the player: money, reputation, owned cars and a queue of
 * pending entries in events. The constructor sets the default name and region and calls reset,
 * which also reads the per-level costs from /level.txt the first time. load fills the record from
 * a saved key-value buffer and points currentTeam at a GameData team. buyCar, setTeamName,
 * setLevelEvent and setDriver queue Purchase entries and keep totalCost in step with them.
 * applyEvents then writes those entries into GameData team 0 and empties the queue, but only when
 * money exceeds their summed cost.
 */
import java.util.Vector;

public class CareerState extends Person {
   public static String defaultName = "Player";
   public static String defaultRegion = "UK";
   public Team currentTeam;
   /**
    * Holds Purchase entries (type 1 car, 2 team name, 3 level, 4 driver) from the buy methods, and
    * Stage entries from addEvent; null means nothing is queued.
    */
   public Vector events;
   public Person stats;
   /**
    * Car ids keep the model number in bits 8 to 15, which is what sellCars and buyCar read back
    * out.
    */
   public int[] cars;
   public boolean hasCar;
   public boolean paused;
   /**
    * Running sum of queued purchase costs; an entry that replaces an earlier level or driver entry
    * first subtracts the earlier cost, and applyEvents sets this back to 0.
    */
   public int totalCost;
   public String region;
   /**
    * Cost of each level, indexed by level minus 1.
    */
   private int[] levelCosts;
   /**
    * Created when the class initialises, so the constructor's reset also loads the level costs at
    * that point.
    */
   private static CareerState instance = new CareerState();

   private CareerState() {
      this.name = defaultName;
      this.region = defaultRegion;
      this.reset();
   }

   public static CareerState getInstance() {
      return instance;
   }

   public void reset() {
      this.stats = new Person();
      this.tier = 2;
      this.level = 1;
      this.currentTeam = null;
      this.events = null;
      this.hasCar = false;
      this.paused = false;
      this.progress = 0;
      this.money = 0;
      this.reputation = 0;
      // Level costs are loaded only once, so later resets keep the array; a "level" value of
      // "100,200,300" gives {100, 200, 300}, and a non-numeric entry makes parseInt throw.
      if (this.levelCosts == null) {
         KeyValueFile props = new KeyValueFile();
         props.load(ResourceLoader.load("/level.txt", true));
         String[] costStrings = TextUtil.split(props.getString("level", 0), ',');
         this.levelCosts = new int[costStrings.length];

         for (int i = 0; i < costStrings.length; i++) {
            this.levelCosts[i] = Integer.parseInt(costStrings[i]);
         }
      }
   }

   public void load(byte[] buffer) {
      KeyValueFile props = new KeyValueFile();
      props.load(buffer);
      this.name = props.getString("name", 0);
      this.avatar = props.getInt("avatar", 0, 0);
      this.region = props.getString("region", 0);
      this.salary = props.getInt("salary", 0, 0);
      this.money = props.getInt("money", 0, 0);
      this.reputation = props.getInt("reputation", 0, 0);
      this.level = 0;

      // Level is the number of reputation thresholds already reached
      for (int i = 0; i < ReputationLevels.thresholds.length && ReputationLevels.thresholds[i] <= this.reputation; i++) {
         this.level++;
      }

      // A team id of 0 marks the player's own team, whose car list and attributes are stored in
      // the save.
      Team team = new Team(props.getRaw("team", 0));
      if (team.id == 0) {
         this.hasCar = true;
         // Empty entries in the car list are left as 0 in cars.
         String[] carStrings = TextUtil.split(props.getString("car", 0), ',');
         this.cars = new int[carStrings.length];

         for (int i = 0; i < this.cars.length; i++) {
            if (carStrings[i] != null && carStrings[i].length() > 0) {
               this.cars[i] = Integer.parseInt(carStrings[i]);
            }
         }

         GameData.getInstance().teams[0].car = team.car;
         GameData.getInstance().teams[0].name = team.name;
         GameData.getInstance().teams[0].level = team.level;
         GameData.getInstance().teams[0].tier = team.tier;
      }

      this.currentTeam = GameData.getInstance().teams[team.id];
      this.stats.name = this.name;
   }

   public int pickRandomLevel(Stage[][] stageSets) {
      // The chosen set becomes GameData's current stages, and its index is returned to the caller.
      int index = RandomUtil.nextInt(stageSets.length - 1);
      GameData.getInstance().currentStages = stageSets[index];
      return index;
   }

   /**
    * Appends the stage and returns the score summed over every queued entry; each entry is cast to
    * Stage, so this works only while events holds Stage objects alone.
    */
   public int addEvent(Stage stage) {
      int total = 0;
      if (this.events == null) {
         this.events = new Vector();
      }

      this.events.addElement(stage);

      for (int i = 0; i < this.events.size(); i++) {
         total += ((Stage) this.events.elementAt(i)).score;
      }

      return total;
   }

   public void setLevel(Stage[] stages) {
      GameData.getInstance().currentStages = stages;
   }

   public void sellCars() {
      int total = 0;

      for (int i = 0; i < this.cars.length; i++) {
         // Mask 65280 keeps bits 8 to 15, so id 0x0305 gives model 3.
         int model = (this.cars[i] & 65280) >> 8;
         CarModel car = new CarModel(model);
         total += car.price;
      }

      this.cars = null;
      // Cars sell for three quarters of their summed price, rounded down: a total of 10000 credits
      // 7500. cars must not be null here.
      this.money += total * 3 / 4;
      this.hasCar = false;
   }

   public void setTeam(Team team) {
      this.currentTeam = team;
      this.currentTeam.driverId = -1;
      // Pays stats a reward by finishing position: with Person.count 10, position 1 adds 100000
      // and position 3 adds 80000.
      this.stats.money = this.stats.money + (Person.count - (this.position - 1)) * 10000;
   }

   public boolean canAffordCheapestDriver() {
      // Finds the lowest salary over every Person; the array must have at least one entry.
      Person[] people = Person.getAll();
      int minCost = people[0].salary;

      for (int i = 1; i < people.length; i++) {
         if (minCost >= people[i].salary) {
            minCost = people[i].salary;
         }
      }

      return this.money >= minCost ? true : false;
   }

   public boolean hasMoneyLeft() {
      // Sums only Purchase costs. The money check is strict, so with an empty queue it is true
      // only while money is positive.
      int total = 0;
      if (this.events != null) {
         for (int i = 0; i < this.events.size(); i++) {
            total += ((Purchase) this.events.elementAt(i)).cost;
         }
      } else {
         total = 0;
      }

      return this.money > total;
   }

   /**
    * Pending purchase types are 1 car, 2 team name, 3 level and 4 driver. Returns true when a car
    * purchase was queued.
    */
   public boolean buyCar(int carId) {
      boolean added = false;
      boolean owned = false;
      if (this.events == null) {
         this.events = new Vector();
      }

      // Only the bits above the low byte identify the model, so ids that differ only in their low
      // byte count as the same car.
      int model = carId >> 8;
      Purchase purchase = null;
      boolean replaced = false;

      for (int i = 0; i < this.events.size(); i++) {
         purchase = (Purchase) this.events.elementAt(i);
         // A queued car of the same model is dropped and replaced unless the player already owns
         // that model, in which case nothing is queued and false is returned.
         if (purchase.type == 1 && Integer.parseInt(purchase.value) >> 8 == model) {
            if (this.hasCar && this.cars != null) {
               for (int j = 0; j < this.cars.length; j++) {
                  if (this.cars[j] >> 8 == model) {
                     owned = true;
                     break;
                  }
               }
            }

            if (!owned) {
               this.events.removeElementAt(i);
               replaced = true;
            }
         }
      }

      if (!owned) {
         added = true;
         CarModel car = new CarModel(model);
         purchase = new Purchase(car.price, (byte)1, String.valueOf(carId));
         // When an earlier entry for the model was removed, its cost already sits in totalCost, so
         // the replacement does not add it again.
         if (!replaced) {
            this.totalCost = this.totalCost + car.price;
         }

         this.events.addElement(purchase);
      }

      return added;
   }

   public boolean setTeamName(String teamName) {
      if (this.events == null) {
         this.events = new Vector();
      } else {
         // At most one team-name entry stays queued; it costs 0, so totalCost is untouched.
         this.removeEvents((byte)2);
      }

      Purchase note = new Purchase(0, (byte)2, teamName);
      this.events.addElement(note);
      return true;
   }

   public boolean setLevelEvent(int level) {
      if (this.events == null) {
         this.events = new Vector();
      } else {
         Purchase oldEvent;
         if ((oldEvent = this.findEvent((byte)3)) != null) {
            this.totalCost -= oldEvent.cost;
            this.events.removeElement(oldEvent);
         }
      }

      // level is 1-based: level 2 costs levelCosts[1], and a level outside the array throws.
      int cost = this.levelCosts[level - 1];
      Purchase levelEvent = new Purchase(cost, (byte)3, String.valueOf(level));
      this.totalCost += cost;
      this.events.addElement(levelEvent);
      return false;
   }

   public void setDriver(int personId) {
      // The driver's salary comes from the Person built for personId and becomes the entry's cost.
      Person driver = new Person(personId);
      if (this.events == null) {
         this.events = new Vector();
      } else {
         Purchase oldEvent;
         if ((oldEvent = this.findEvent((byte)4)) != null) {
            this.totalCost -= oldEvent.cost;
            this.events.removeElement(oldEvent);
         }
      }

      Purchase driverEvent = new Purchase(driver.salary, (byte)4, String.valueOf(personId));
      this.totalCost += driver.salary;
      this.events.addElement(driverEvent);
   }

   public int applyEvents() {
      int total = 0;
      if (this.events != null) {
         Purchase purchase = null;
         int carCount = 0;

         // The first pass sums all costs and counts car entries so the car array can be sized
         // before anything is committed.
         for (int i = 0; i < this.events.size(); i++) {
            purchase = (Purchase) this.events.elementAt(i);
            total += purchase.cost;
            if (purchase.type == 1) {
               carCount++;
            }
         }

         // Strictly greater, matching hasMoneyLeft; otherwise nothing is committed, the queue is
         // kept and 0 is returned.
         if (this.money > total) {
            int carIndex = 0;
            int[] carIds = new int[carCount];
            // Commits to GameData team 0, the same slot that load fills for a player-owned team.
            this.currentTeam = GameData.getInstance().teams[0];
            this.currentTeam.tier = this.tier;

            for (int i = 0; i < this.events.size(); i++) {
               purchase = (Purchase) this.events.elementAt(i);
               switch (purchase.type) {
                  case 1:
                     carIds[carIndex++] = Integer.parseInt(purchase.value);
                     break;
                  case 2:
                     this.currentTeam.name = purchase.value;
                     break;
                  case 3:
                     this.currentTeam.level = Integer.parseInt(purchase.value);
                     break;
                  case 4:
                     // Only the low 8 bits of the person id are kept.
                     this.currentTeam.driverId = (short)(0 + (Integer.parseInt(purchase.value) & 255));
                     break;
                  default:
                     break;
               }
            }

            if (carCount > 0) {
               this.cars = carIds;
               // The team drives the last queued car.
               this.currentTeam.car = this.cars[carIds.length - 1];
            }
            // Clearing the queue makes a second call return 0 until new entries are queued.
            this.totalCost = 0;
            this.events = null;
         } else {
            total = 0;
         }
      }

      return total;
   }

   public String getEventText(byte type) {
      String text = null;
      Purchase purchase;
      // For type 1 this reads the last car entry, because of how findEvent scans; an empty value
      // is reported as null.
      if ((purchase = this.findEvent(type)) != null) {
         text = purchase.value;
      }

      return text != null && text.length() > 0 ? text : null;
   }

   public Purchase findEvent(byte type) {
      Purchase found = null;
      // Returns null when nothing is queued; other types stop at their first match.
      if (this.events != null) {
         for (int i = 0; i < this.events.size(); i++) {
            Purchase purchase = (Purchase) this.events.elementAt(i);
            if (purchase.type == type) {
               found = purchase;
               // Type 1 may occur several times; the last one is returned
               if (type != 1) {
                  break;
               }
            }
         }
      }

      return found;
   }

   /**
    * events must not be null; setTeamName calls this only after checking.
    */
   private void removeEvents(byte type) {
      for (int i = 0; i < this.events.size(); i++) {
         if (((Purchase) this.events.elementAt(i)).type == type) {
            this.events.removeElementAt(i);
         }
      }
   }
}
