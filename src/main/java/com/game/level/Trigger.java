package com.game.level;

public final class Trigger extends Particle {

	public Trigger(GameWorld w)
	{
		stage = w;
	}
	
	private void boostSpeed()
    {
        speedBonus += 3;
// The bonus grows by 3 on each boosted nudge and stops at 12, so a move is at most 15.
if(speedBonus >= 12) speedBonus = 12;
    }



   public final void hurtOnTouch()
	{
		if(stage.locked) return;
		if(state >= 0)
		{
			// Leaves early unless the player overlaps the box on both axes.
			if(stage.hero.x + stage.playerWidth < boxLeft || stage.hero.x > boxRight)
				return;
			if(stage.hero.y < top || stage.hero.headY > bottom)
				return;
			// Damage is one twelfth of player stat 1.
			stage.damagePlayer(stage.playerStats[1] / 12);
		}
	}

	public final void updateBounds(int margin)
    {
        // A tileId of -1 means there is no tile, so bounds are left as they are.
        if(tileId == -1)
            return;
        if(kind == 11)
        {
            if(repeat != 1)
            {
                if(orientation == 0 || orientation == 3)
                {
                    width = stage.tileWidths[tileId] * repeat;
                    height = stage.tileHeights[tileId];
                } else
                {
                    width = stage.tileWidths[tileId];
                    height = stage.tileHeights[tileId] * repeat;
                }
            } else
            {
                width = stage.tileWidths[tileId];
                height = stage.tileHeights[tileId];
            }
        } else
        {
            width = stage.tileWidths[tileId];
            height = stage.tileHeights[tileId];
        }
        if(kind == 11)
        {
            if(repeat == 1)
            {
                // A type 11 trigger with repeat 1 has empty bounds at the origin.
                boxLeft = boxRight = top = bottom = 0;
            } else
            if(orientation == 0 || orientation == 4)
            {
                boxLeft = x + margin;
                boxRight = (x + width) - margin;
                top = y;
                bottom = y + height;
            } else
            if(orientation == 3)
            {
                // Orientation 3 extends leftward from the right edge of the base tile.
                boxLeft = (x + stage.tileWidths[tileId]) - width + margin;
                boxRight = (x + stage.tileWidths[tileId]) - margin;
                top = y;
                bottom = y + height;
            } else
            if(orientation == 5)
            {
                boxLeft = x + margin;
                boxRight = (x + width) - margin;
                top = (y + stage.tileHeights[tileId]) - height;
                bottom = y + stage.tileHeights[tileId];
            }
        } else
        if(kind == 9)
        {
            boxLeft = x + 10;
            boxRight = (x + width) - 10;
            top = y + 5;
            bottom = y + height;
        } else
        if(kind == 8)
        {
            if(orientation == 3)
            {
                boxLeft = x;
                // For type 8 in orientations 3 and 5, width and height swap, matching a rotated
                // tile.
                boxRight = (x + stage.tileHeights[tileId]) - margin;
                top = y;
                bottom = y + stage.tileWidths[tileId];
            } else
            if(orientation == 5)
            {
                boxLeft = x;
                boxRight = x + stage.tileHeights[tileId];
                top = y;
                bottom = y + stage.tileWidths[tileId];
            } else
            {
                boxLeft = x + margin;
                boxRight = (x + width) - margin;
                top = y;
                bottom = y + height;
            }
        }
         else
        {
            boxLeft = x + margin;
            boxRight = (x + width) - margin;
            top = y;
            bottom = y + height;
        }
    }

	// Moves the trigger and carries along a player standing on it.
	public final void moveBy(int dx, int dy)
	{
		// The player is carried only while standing exactly on the top edge within the horizontal
		// span.
		if(stage.hero.y == top && stage.hero.boxLeft <= boxRight && stage.hero.boxRight >= boxLeft)
		{
			stage.hero.x += dx;
			stage.hero.y += dy;
		}
		x += dx;
		y += dy;
	}

	public final void nudge(int dir, int boost)
    {
        if(dir == 0)
        {
            if(boost == 0)
            {
                x -= 3;
            } else
            {
                x -= 3 + speedBonus;
                boostSpeed();
            }
        } else
        if(dir == 1)
        {
            if(boost == 0)
            {
                x += 3;
            } else
            {
                x += 3 + speedBonus;
                boostSpeed();
            }
        } else
        if(dir == 2)
        {
            if(boost == 0)
            {
                y -= 3;
            } else
            {
                y -= 3 + speedBonus;
                boostSpeed();
            }
        } else
        {
            if(boost == 0)
            {
                y += 3;
            } else
            {
                y += 3 + speedBonus;
                boostSpeed();
            }
        }
    }
	
public final boolean isHeroInside()
{
    boolean inside = false;
if (stage.hero.x + stage.playerWidth >= boxLeft && stage.hero.x <= boxRight) {
         if(stage.hero.y < top || stage.hero.headY > bottom) inside = false;
   else  inside = true;
}
else  inside = false;
        // Only type 13 triggers report the player as inside.
        return inside && kind==13;
}

public final void interact(){
        if(updateMode == 1 && state == 1)
        {
            stage.refreshState();
            if(kind == 13)
            {
                if(!isHeroInside())
                    stage.onSwitch = false;
                else
                    stage.onSwitch = true;
                if(isHeroInside() && stage.actionPressed)
                {
                    // toggle the first linked trigger of type 11
                    for(int i = 0; i < stage.triggers.length; i++)
                        if(stage.triggers[i].kind == 11 && linkId > 0 && linkId == stage.triggers[i].linkId)
                        {
                            if(stage.triggers[i].linkState == -1)
                            {
                                stage.triggers[i].linkState = 0;
                                stage.triggers[i].state = 1;
                                tileId = 17;
                            } else
                            if(stage.triggers[i].linkState == 2)
                            {
                                stage.triggers[i].linkState = 1;
                                stage.triggers[i].state = 1;
                                tileId = 16;
                            }
                            // Setting i to 1000 ends the loop after the first linked match.
                            i = 1000;
                        }

                }
            } else
            if(stage.overlapsPlayer(boxLeft, boxRight, top, bottom))
            {
                // A fall at speed 15 or more sets state to 999.
                if(stage.hero.fallSpeed >= 15)
                    state = 999;
            }
        }
    }
	


	int startPos;
	int animSpeed;
	int linkId; 
	int breakTicks;
	int mapKind;
	int speedBonus;
	int linkState;
	
	GameWorld stage;
}
