/** A sprite drawn from part of a texture. */
public class Billboard {
   /**
    * Holds the whole texture; renderSprite picks the part to draw with texX, texY, texW and texH.
    */
   public Texture texture;
}
