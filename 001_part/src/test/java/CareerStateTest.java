/*
 * Checks how CareerState queues and applies purchases, using the shared singleton. Each kind of
 * purchase adds its cost to totalCost. A new purchase of the same kind, or a car of the same
 * model, replaces the one already pending. applyEvents commits the queue only while money is above
 * the total. Every test starts from a reset and a save with 60000 money, reputation 0 and three
 * owned cars.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class CareerStateTest {
   private CareerState career = CareerState.getInstance();

   @Before
   public void loadCareer() {
      // The instance is shared between tests, so its state is cleared before each one.
      this.career.reset();
      this.career.totalCost = 0;
      this.load(60000, 0);
   }

   private void load(int money, int reputation) {
      // With "256,,768" there are three owned cars, because TextUtil.split keeps the empty middle
      // field.
      this.career.load(("name=Alex\nmoney=" + money + "\nreputation=" + reputation + "\nteam=0,256,1,2,Privateers\ncar=256,,768\n").getBytes());
   }

   @Test
   public void queuedPurchasesAreApplied() {
      assertTrue(this.career.buyCar(0x201));
      this.career.setTeamName("Red Arrows");
      this.career.setLevelEvent(2);
      this.career.setDriver(1);
      // The costs are 20000 for a car of model 2, 5000 for level 2 and 6000 for driver 1.
      assertEquals(20000 + 5000 + 6000, this.career.applyEvents());
      Team team = this.career.currentTeam;
      assertSame(GameData.getInstance().teams[0], team);
      assertEquals("Red Arrows", team.name);
      assertEquals(2, team.level);
      assertEquals(1, team.driverId);
      assertEquals(0x201, team.car);
      assertNull(this.career.events);
   }

   @Test
   public void purchasesWithoutACarKeepTheOwnedCars() {
      this.career.setTeamName("Red Arrows");
      this.career.setLevelEvent(2);
      assertEquals(5000, this.career.applyEvents());
      assertEquals("Red Arrows", this.career.currentTeam.name);
      assertEquals(2, this.career.currentTeam.level);
      assertEquals(256, this.career.currentTeam.car);
      assertEquals(3, this.career.cars.length);
   }

   @Test
   public void levelCountsReachedReputationThresholds() {
      int[] reputations = {0, 99, 100, 599, 600, 5000};
      // The thresholds are 0, 100, 300, 600 and 1000. For example, 599 reaches the first three, so
      // the level is 3, and 5000 reaches all five.
      int[] levels = {1, 1, 2, 3, 4, 5};
      for (int i = 0; i < reputations.length; i++) {
         this.load(0, reputations[i]);
         assertEquals("reputation " + reputations[i], levels[i], this.career.level);
      }
   }

   @Test
   public void purchasesCommitOnlyWhenMoneyExceedsTheirTotal() {
      this.load(20000, 0);
      this.career.buyCar(0x200);
      assertFalse(this.career.hasMoneyLeft());
      // 20000 money against a 20000 total is not above it, so nothing is applied and the car stays
      // queued.
      assertEquals(0, this.career.applyEvents());
      assertEquals(1, this.career.events.size());
      this.career.money = 20001;
      assertTrue(this.career.hasMoneyLeft());
      assertEquals(20000, this.career.applyEvents());
   }

   @Test
   public void newLevelOrDriverReplacesTheOldCost() {
      this.career.setLevelEvent(4);
      this.career.setLevelEvent(2);
      this.career.setDriver(3);
      this.career.setDriver(0);
      // Only the latest level (2, costing 5000) and driver (0, costing 4000) count.
      assertEquals(5000 + 4000, this.career.totalCost);
      assertEquals(2, this.career.events.size());
      assertEquals("2", this.career.getEventText((byte)3));
      assertEquals("0", this.career.getEventText((byte)4));
   }

   @Test
   public void carOfTheSameModelReplacesThePendingOne() {
      this.career.buyCar(0x200);
      this.career.buyCar(0x201);
      this.career.buyCar(0x100);
      assertEquals(20000 + 12000, this.career.totalCost);
      assertEquals(2, this.career.events.size());
      // 0x201 is 513 and has the same model (2, in bits 8-15) as 0x200, so it replaced 0x200 in
      // the first slot.
      assertEquals("513", ((Purchase) this.career.events.elementAt(0)).value);
   }

   @Test
   public void sellingCarsRefundsThreeQuartersOfTheirPrices() {
      this.career.sellCars();
      // 52000 in prices times 3/4 is a 39000 refund, so money ends at 99000.
      assertEquals(60000 + (12000 + 8000 + 32000) * 3 / 4, this.career.money);
      assertFalse(this.career.hasCar);
   }
}
