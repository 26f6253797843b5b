/**
 * Holds the score of one stage, as GameData.currentStages lists them.
 */
public class Stage {
   public int score;
}
