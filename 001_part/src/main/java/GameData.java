public class GameData {
   /**
    * Built when the class loads. Person.count is read then, so /person.txt must be readable at
    * that point.
    */
   private static GameData instance = new GameData();
   /** One team per entrant; slot 0 is the player's own team. */
   public Team[] teams = new Team[Person.count];
   public Stage[] currentStages;

   private GameData() {
      for (int i = 0; i < this.teams.length; i++) {
         this.teams[i] = new Team();
         // Each team's id equals its slot index.
         this.teams[i].id = i;
      }
   }

   public static GameData getInstance() {
      return instance;
   }
}
