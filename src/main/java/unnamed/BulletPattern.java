/*
 * Spawns enemy bullets for an Enemy owner according to a pattern number, one burst or one step per
 * call to fire. The constructor fixes the speed at 4 or 5 from the game's gold, and for owner
 * types 1 to 6 takes the player as target while it is alive. A caller keeps calling fire until
 * isFinished turns true, and waitTicks, spokeIndex and step carry a pattern's progress between
 * calls. Each bullet is built through owner.game, added to the all-sprites and enemy bullets lists
 * and left in owner.lastBullet. Pattern 19 instead adds stationary shots to the player bullets and
 * clears the enemy bullets.
 */
package unnamed;

public final class BulletPattern
{
    /**
     * Selects the branch in fire; 0 and values without a case fire nothing.
     */
    private int pattern;
    private int bulletType;
    private boolean finished;
    /**
     * Pattern 10 only: toggles between 0 and 1, so a spiral bullet leaves on every second call.
     */
    private byte waitTicks;
    private int speed;
    /**
     * Pattern 10 only: the next entry of the 32 direction-table entries the spiral walks, running
     * from 0 up to 32.
     */
    private int spokeIndex;
    /**
     * Pattern 19 only: the placement step, from 0 to 7.
     */
    private int step;
    /**
     * Null unless the owner type is 1 to 6 and the player is alive at construction; fire never
     * re-reads it, so aimed shots use this reference.
     */
    private Enemy target;
    private Enemy owner;

    /**
     * Speed starts at 4 and becomes 5 when getGold() exceeds 1; every pattern's velocity scales
     * from it, the spiral using speed - 1.
     */
    public BulletPattern(Enemy owner, int pattern, int bulletType, int param)
    {
        this.owner = owner;
        this.pattern = pattern;
        this.bulletType = bulletType;
        finished = false;
        waitTicks = 0;
        speed = 4;
        spokeIndex = 0;
        step = 0;
        target = null;
        if(owner.game.getGame().getGold()>1) speed = 5;
        switch(owner.type)
        {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                // A player with health 0 or less is dropped, so the aimed patterns then finish
                // without firing.
                target = owner.game.getPlayer();
                if(target == null || target.getHealth() <= 0)
                    target = null;
                return;

            case 0:
            default:
                return;
        }
    }

    public final void fire()
    {
        int i = 0;
        int j = 0;
        switch(pattern)
        {
        case 0:
        default:
            return;

        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        {
            // Set before the target check, so an aimed pattern ends after one call whether or not
            // it fires.
            finished = true;
            if(target == null)
                return;
            // aim at the target; shoot along an axis when it is lined up with the owner
            int targetY = target.getBaseY() - 18;
            if(targetY == owner.baseY - 15)
            {
                j = 0;
                if(target.getBaseX() >= owner.baseX - 4)
                    i = FixedMath.toFixed(speed);
                else
                    i = FixedMath.toFixed(-speed);
            } else
            if(target.getBaseX() == owner.baseX - 4)
            {
                i = 0;
                if(targetY >= owner.baseY - 15)
                    j = FixedMath.toFixed(speed);
                else
                    j = FixedMath.toFixed(-speed);
            } else
            {
                // The two axis branches above take every case where dy or dx is 0, including the
                // owner standing on the aim point, so distance is never zero here. Aim runs from
                // the owner's (baseX - 4, baseY - 15) to the target's (baseX, baseY - 18).
                int dx = target.getBaseX() - (owner.baseX - 4);
                int dy = targetY - (owner.baseY - 15);
                // Example, speed 4, dx 3, dy 4: distance = sqrt(toFixed(25)) = 20480 (5.0); i =
                // toFixed(49152 / 20480) = toFixed(2) and j = toFixed(65536 / 20480) = toFixed(3).
                // Dividing two fixed values is plain integer division, so each component is a
                // whole number of units.
                int distance = FixedMath.sqrt(FixedMath.toFixed(dy * dy + dx * dx));
                i = FixedMath.toFixed(FixedMath.toFixed(speed * dx) / distance);
                j = FixedMath.toFixed(FixedMath.toFixed(speed * dy) / distance);
            }
            // owner.lastBullet is left pointing at the most recent bullet. Every bullet goes into
            // both the all-sprites list and the enemy bullets list.
            owner.lastBullet = owner.game.newBulletSprite(bulletType, owner.posX + 	Enemy.MUZZLE_OFFSETS[owner.type][0], owner.posY + 	Enemy.MUZZLE_OFFSETS[owner.type][1], i, j, owner.dir, false);
            owner.game.getAllSprites().addElement(owner.lastBullet);
            owner.game.getEnemyBullets().addElement(owner.lastBullet);
            return;
        }

        case 7:
        case 13:
        case 14:
        case 15:
        case 16:
        {
            // Five bullets in all leave from one muzzle point: one along Enemy.ROT[owner.dir],
            // then two pairs at plus and minus one and two times the fixed value parsed from
            // "0.2618".
            int baseAngle = Enemy.ROT[owner.dir];
            int x = owner.posX + 	Enemy.MUZZLE_OFFSETS[owner.type][0];
            int y = owner.posY + 	Enemy.MUZZLE_OFFSETS[owner.type][1];
            i = FixedMath.multiply(FixedMath.toFixed(speed), FixedMath.cos(baseAngle));
            j = FixedMath.multiply(FixedMath.toFixed(speed), FixedMath.sin(baseAngle));
            owner.lastBullet = owner.game.newBulletSprite(bulletType, x, y, i, j, owner.dir, false);
            owner.game.getAllSprites().addElement(owner.lastBullet);
            owner.game.getEnemyBullets().addElement(owner.lastBullet);
            // two more pairs of shots fanned out on both sides of the base angle
            for(int spread = 1; spread <= 2; spread++)
            {
                // The offset grows with spread, so the outer pair sits twice as far from the base
                // angle as the inner pair.
                int angle = baseAngle + spread * FixedMath.parseFixed("0.2618");
                int vx = FixedMath.multiply(FixedMath.toFixed(speed), FixedMath.cos(angle));
                int vy = FixedMath.multiply(FixedMath.toFixed(speed), FixedMath.sin(angle));
                owner.lastBullet = owner.game.newBulletSprite(bulletType, x, y, vx, vy, owner.dir, false);
                owner.game.getAllSprites().addElement(owner.lastBullet);
                owner.game.getEnemyBullets().addElement(owner.lastBullet);
                angle = baseAngle - spread * FixedMath.parseFixed("0.2618");
                vx = FixedMath.multiply(FixedMath.toFixed(speed), FixedMath.cos(angle));
                vy = FixedMath.multiply(FixedMath.toFixed(speed), FixedMath.sin(angle));
                owner.lastBullet = owner.game.newBulletSprite(bulletType, x, y, vx, vy, owner.dir, false);
                owner.game.getAllSprites().addElement(owner.lastBullet);
                owner.game.getEnemyBullets().addElement(owner.lastBullet);
            }

            finished = true;
            return;
        }

        case 10:
            // A call with waitTicks at 0 only raises it; the next call fires and resets it. So 32
            // bullets take 64 calls, and the pattern finishes on the call that fires index 31.
            if(waitTicks > 0)
            {
                waitTicks = 0;
                // The table entry times a fixed speed is a raw int product; round adds half and
                // shifts 12 fraction bits away. One index per bullet covers all 32 entries in
                // order.
                int vx = FixedMath.round(Enemy.NEG_SIN_TABLE[spokeIndex] * FixedMath.toFixed(speed - 1));
                int vy = FixedMath.round(Enemy.COS_TABLE[spokeIndex] * FixedMath.toFixed(speed - 1));
                owner.lastBullet = owner.game.newBulletSprite(bulletType, owner.posX + 	Enemy.MUZZLE_OFFSETS[owner.type][0], owner.posY + 	Enemy.MUZZLE_OFFSETS[owner.type][1], vx, vy, owner.dir, false);
                owner.game.getAllSprites().addElement(owner.lastBullet);
                owner.game.getEnemyBullets().addElement(owner.lastBullet);
                spokeIndex++;
                if(spokeIndex >= 32)
                    finished = true;
            } else
            {
                waitTicks++;
            }
            return;

        case 11:
        case 12:
        {
            finished = true;
            // One bullet along entry owner.dir << 2, an entry the 8-way ring also uses; dir 3
            // reads entry 12.
            int vx = FixedMath.round(Enemy.NEG_SIN_TABLE[owner.dir << 2] * FixedMath.toFixed(speed));
            int vy = FixedMath.round(Enemy.COS_TABLE[owner.dir << 2] * FixedMath.toFixed(speed));
            owner.lastBullet = owner.game.newBulletSprite(bulletType, owner.posX + 	Enemy.MUZZLE_OFFSETS[owner.type][0], owner.posY + 	Enemy.MUZZLE_OFFSETS[owner.type][1], vx, vy, owner.dir, false);
            owner.game.getAllSprites().addElement(owner.lastBullet);
            owner.game.getEnemyBullets().addElement(owner.lastBullet);
            return;
        }

        case 8:
            for(int spoke = 0; spoke < 8; spoke++)
            {
                // spoke << 2 reads entries 0, 4, …, 28, eight evenly spaced directions of the 32
                // the spiral uses; all eight leave in one call.
                int vx = FixedMath.round(Enemy.NEG_SIN_TABLE[spoke << 2] * FixedMath.toFixed(speed));
                int vy = FixedMath.round(Enemy.COS_TABLE[spoke << 2] * FixedMath.toFixed(speed));
                owner.lastBullet = owner.game.newBulletSprite(bulletType, owner.posX + 	Enemy.MUZZLE_OFFSETS[owner.type][0], owner.posY + 	Enemy.MUZZLE_OFFSETS[owner.type][1], vx, vy, owner.dir, false);
                owner.game.getAllSprites().addElement(owner.lastBullet);
                owner.game.getEnemyBullets().addElement(owner.lastBullet);
            }

            finished = true;
            return;

        case 9:
            for(int spoke = 0; spoke < 16; spoke++)
            {
                // spoke << 1 reads entries 0, 2, …, 30, sixteen directions fired in one call.
                int vx = FixedMath.round(Enemy.NEG_SIN_TABLE[spoke << 1] * FixedMath.toFixed(speed));
                int vy = FixedMath.round(Enemy.COS_TABLE[spoke << 1] * FixedMath.toFixed(speed));
                owner.lastBullet = owner.game.newBulletSprite(bulletType, owner.posX + 	Enemy.MUZZLE_OFFSETS[owner.type][0], owner.posY + 	Enemy.MUZZLE_OFFSETS[owner.type][1], vx, vy, owner.dir, false);
                owner.game.getAllSprites().addElement(owner.lastBullet);
                owner.game.getEnemyBullets().addElement(owner.lastBullet);
            }

            finished = true;
            return;

        // One step per call for steps 0 to 6, then finished on the eighth call. Each step places
        // stationary type-19 sprites into the player bullets around the point (108, 160) from the
        // camera origin.
        case 19:
        {
            if(step>=7){
                finished = true;
            }
            else{
            // The centre is recomputed from the camera on each call, so later steps follow the
            // camera if it moves.
            int baseX = owner.game.getCameraX()+108;
            int baseY = owner.game.getCameraY()+160;
            Enemy shot;
            // Step 0 places a single shot at the centre.
            if(step==0){
            	shot = owner.game.newShotSprite(19, baseX , baseY, 0, 0, 0, false);
                owner.game.getAllSprites().addElement(shot);
                owner.game.getPlayerBullets().addElement(shot);
            }
            else  if(step>0&&step<=2){
            	// Steps 1 and 2 place eight shots each: up and down by step * 60, left and right
            	// by step * 55, and four diagonals at ±step * 55, ±step * 50. Step 2 gives offsets
            	// of 120, 110 and 100.
            	shot = owner.game.newShotSprite(19, baseX , baseY-step*60, 0, 0, 0, false);
                owner.game.getAllSprites().addElement(shot);
                owner.game.getPlayerBullets().addElement(shot);
            	shot = owner.game.newShotSprite(19, baseX-step*55 , baseY, 0, 0, 0, false);
                owner.game.getAllSprites().addElement(shot);
                owner.game.getPlayerBullets().addElement(shot);
                shot = owner.game.newShotSprite(19, baseX+step*55 , baseY, 0, 0, 0, false);
                owner.game.getAllSprites().addElement(shot);
                owner.game.getPlayerBullets().addElement(shot);
                shot = owner.game.newShotSprite(19, baseX-step*55 , baseY-step*50, 0, 0, 0, false);
                owner.game.getAllSprites().addElement(shot);
                owner.game.getPlayerBullets().addElement(shot);
                shot = owner.game.newShotSprite(19, baseX+step*55 , baseY-step*50, 0, 0, 0, false);
                owner.game.getAllSprites().addElement(shot);
                owner.game.getPlayerBullets().addElement(shot);
                shot = owner.game.newShotSprite(19, baseX-step*55 , baseY+step*50, 0, 0, 0, false);
                owner.game.getAllSprites().addElement(shot);
                owner.game.getPlayerBullets().addElement(shot);
                shot = owner.game.newShotSprite(19, baseX+step*55 , baseY+step*50, 0, 0, 0, false);
                owner.game.getAllSprites().addElement(shot);
                owner.game.getPlayerBullets().addElement(shot);
                shot = owner.game.newShotSprite(19, baseX , baseY+step*60, 0, 0, 0, false);
                owner.game.getAllSprites().addElement(shot);
                owner.game.getPlayerBullets().addElement(shot);
            }
            else{
            	// Steps 3 to 6 place a pair at x ± 55 that climbs by 80 per step: baseY + 80 -
            	// (step - 2) * 80 gives baseY, baseY - 80, baseY - 160 and baseY - 240.
            	shot = owner.game.newShotSprite(19, baseX-55 , baseY+80-(step-2)*80, 0, 0, 0, false);
                owner.game.getAllSprites().addElement(shot);
                owner.game.getPlayerBullets().addElement(shot);
                shot = owner.game.newShotSprite(19, baseX+55 , baseY+80-(step-2)*80, 0, 0, 0, false);
                owner.game.getAllSprites().addElement(shot);
                owner.game.getPlayerBullets().addElement(shot);
            }
            step++;
            }
            // Runs on every call of this pattern, including the one that only sets finished.
            owner.game.killEnemyBullets();
            return;
        }
        }
    }

    /**
     * Patterns 1 to 9 and 11 to 16 set it on their first call, 19 on its eighth and 10 on its
     * 64th.
     */
    public final boolean isFinished()
    {
        return finished;
    }
}
