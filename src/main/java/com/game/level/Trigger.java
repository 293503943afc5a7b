/*
 * A level object whose collision box updateBounds derives from its tile's size, kind, repeat count
 * and orientation; the other methods test the hero against that box. hurtOnTouch damages the
 * player on overlap. moveBy and nudge shift the object, and moveBy carries a hero standing on top.
 * interact lets a kind 13 switch toggle the first kind 11 trigger sharing its linkId, and changes
 * other kinds' state when the hero overlaps them while falling fast.
 */
package com.game.level;

public final class Trigger extends Particle {

	public Trigger(GameWorld game)
	{
		this.game = game;
	}
	
	/**
	 * Each boosted nudge raises the bonus by 3 up to 12, so from 0 successive boosted steps are 3,
	 * 6, 9, 12, 15 and then 15 again; plain nudges leave it unchanged.
	 */
	private void boostSpeed()
    {
        speedBonus += 3;
if(speedBonus >= 12) speedBonus = 12;
    }



   public final void hurtOnTouch()
	{
		// No damage while the world is locked or the state is negative; the hero overlaps when x
		// to x+playerWidth meets the box, y is at least top and headY is at most bottom.
		if(game.locked) return;
		if(state >= 0)
		{
			if(game.hero.x + game.playerWidth < boxLeft || game.hero.x > boxRight)
				return;
			if(game.hero.y < top || game.hero.headY > bottom)
				return;
			// Damage is a twelfth of playerStats[1], rounded down: 120 gives 10, and anything
			// below 12 gives 0.
			game.damagePlayer(game.playerStats[1] / 12);
		}
	}

	public final void updateBounds(int margin)
    {
        if(tileId == -1)
            return;
        if(kind == 11)
        {
            // Repeated kind 11 tiles stretch horizontally for orientations 0 and 3 and vertically
            // otherwise.
            if(repeat != 1)
            {
                if(orientation == 0 || orientation == 3)
                {
                    width = game.tileWidths[tileId] * repeat;
                    height = game.tileHeights[tileId];
                } else
                {
                    width = game.tileWidths[tileId];
                    height = game.tileHeights[tileId] * repeat;
                }
            } else
            {
                width = game.tileWidths[tileId];
                height = game.tileHeights[tileId];
            }
        } else
        {
            width = game.tileWidths[tileId];
            height = game.tileHeights[tileId];
        }
        if(kind == 11)
        {
            if(repeat == 1)
            {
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
                // Orientation 3 anchors the box at the right edge of the first tile and extends it
                // left: tile width 16, repeat 4, x 100 and margin 2 give boxLeft 54 and boxRight
                // 114.
                boxLeft = (x + game.tileWidths[tileId]) - width + margin;
                boxRight = (x + game.tileWidths[tileId]) - margin;
                top = y;
                bottom = y + height;
            } else
            if(orientation == 5)
            {
                boxLeft = x + margin;
                boxRight = (x + width) - margin;
                top = (y + game.tileHeights[tileId]) - height;
                bottom = y + game.tileHeights[tileId];
            }
        } else
        if(kind == 9)
        {
            // Kind 9 uses fixed insets of 10 on each side and 5 at the top, and ignores margin.
            boxLeft = x + 10;
            boxRight = (x + width) - 10;
            top = y + 5;
            bottom = y + height;
        } else
        if(kind == 8)
        {
            if(orientation == 3)
            {
                // For orientations 3 and 5 the tile's width and height swap roles.
                boxLeft = x;
                boxRight = (x + game.tileHeights[tileId]) - margin;
                top = y;
                bottom = y + game.tileWidths[tileId];
            } else
            if(orientation == 5)
            {
                boxLeft = x;
                boxRight = x + game.tileHeights[tileId];
                top = y;
                bottom = y + game.tileWidths[tileId];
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
		// The carry test runs before the move against the old top; moveBy changes only x and y, so
		// top and the box keep their old values until updateBounds runs.
		if(game.hero.y == top && game.hero.boxLeft <= boxRight && game.hero.boxRight >= boxLeft)
		{
			game.hero.x += dx;
			game.hero.y += dy;
		}
		x += dx;
		y += dy;
	}

	public final void nudge(int dir, int boost)
    {
        // dir 0 moves left, 1 right, 2 up and any other value down; a zero boost moves by 3.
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
// Same overlap test as hurtOnTouch, but the result is true only for kind 13.
if (game.hero.x + game.playerWidth >= boxLeft && game.hero.x <= boxRight) {
         if(game.hero.y < top || game.hero.headY > bottom) inside = false;
   else  inside = true;
}
else  inside = false;
        return inside && kind==13;
}

public final void interact(){
        // Only objects with updateMode 1 and state 1 interact, and refreshState runs first on
        // every such call.
        if(updateMode == 1 && state == 1)
        {
            game.refreshState();
            if(kind == 13)
            {
                if(!isHeroInside())
                    game.onSwitch = false;
                else
                    game.onSwitch = true;
                if(isHeroInside() && game.actionPressed)
                {
                    // toggle the first linked trigger of type 11
                    for(int i = 0; i < game.triggers.length; i++)
                        if(game.triggers[i].kind == 11 && linkId > 0 && linkId == game.triggers[i].linkId)
                        {
                            // Only linkState -1 becomes 0 and 2 becomes 1, each also setting the
                            // target's state to 1 and switching this object's tile to 17 or 16;
                            // any other link state is left as it is but still ends the scan.
                            if(game.triggers[i].linkState == -1)
                            {
                                game.triggers[i].linkState = 0;
                                game.triggers[i].state = 1;
                                tileId = 17;
                            } else
                            if(game.triggers[i].linkState == 2)
                            {
                                game.triggers[i].linkState = 1;
                                game.triggers[i].state = 1;
                                tileId = 16;
                            }
                            i = 1000;
                        }

                }
            } else
            if(game.overlapsPlayer(boxLeft, boxRight, top, bottom))
            {
                // Any other kind switches to state 999 when game.overlapsPlayer reports overlap
                // and the hero's fallSpeed is 15 or more.
                if(game.hero.fallSpeed >= 15)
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
	
	GameWorld game;
}
