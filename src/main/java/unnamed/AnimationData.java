package unnamed;

/**
 * Contains the data of an animation.
 */
public final class AnimationData
{

    /**
     * Data structure
     * Indexed by animation, then frame group, then part.
     * Each part holds: [0] = sprite id, [1] = X, [2] = Y, [3] = flip
     */
    private short[][][][] frames;
    
    /** Names of the animations */
    private String[] names;
    
    /** Length of each frame in an animation */
    private short[] frameSpans;
    
    /** Sizes of groups of frames */
    private short[][] groupSizes;
    
    /**
     * Data structure:
     * For each animation: 1D array, containing the frame group for each frame
     * This lookup table is needed because for the playback we do not need to
     * know the nested layout, just the single frame which represents the
     * frame in the animation at the current game time.
     */
    private short[][] frameLookup;
    
    /**
     * Rotation lookup table
     */
    private static final int rotationOrder[] = { 0, 5, 3, 6, 2, 7, 1, 4 };
    
	/**
	 * Loads the animation data from a compiled form.
	 * @param file
	 * @param idBase The id of the lowest sprite used by the animation
	 */
    public AnimationData(int file, int idBase)
    {
        // A null result from ResourceManager.load fails in load when the data length is read.
        final byte[] data;
        data = ResourceManager.load(file);
        
        load(data, idBase);
    }
    
    /**
     * Draw a single frame, but specify the exact frame inside the frame group,
     * instead of a number within the whole animation.
     * 
     * @param g		Graphics
     * @param anim	Animation to use
     * @param grp	Frame group
     * @param x-y	Position of the animation on the screen
     * @param flip	Flip bits
     * 
     * @return 0 if successful, -1 or -2 on error
     */
    private int drawFrames(Canvas2 g, int anim, int grp, int x, int y, int flip)
    {
        if ((anim < 0) || (anim >= frames.length))
        {
            return -1;
        }
        if ((grp < 0) || (grp >= frames[anim].length))
        {
            return -2;
        }
        
        // Flip bits:
        // 1 = rotate (swaps the axes)
        // 2 = mirror along both axes
        // 4 = mirror horizontally
        // The combined flip bits index the rotationOrder array, whose value
        // is passed on to the sprite drawing.
        int realFlip;
        
        short spriteId, partX, partY, partFlip;
        int spriteWidth, spriteHeight;
        int startX, startY;
        int startXR, startYR, endXR, endYR;
        int top, bottom, right, left;
        short[] curPart;
        
        for (int i = 0; i < frames[anim][grp].length; i++)
        {
            // Get the properties of the sprite part
            curPart = frames[anim][grp][i];
            spriteId = curPart[0];
            partX = curPart[1];
            partY = curPart[2];
            partFlip = curPart[3];
            
            // First find the sprite size
            // We only have to keep in mind the flipping
            spriteWidth = Canvas2.getSpriteWidth(spriteId);
            spriteHeight = Canvas2.getSpriteHeight(spriteId);
            // A rotated part covers its height horizontally and its width vertically.
            if ((partFlip & 1) == 0)
            {
                right = spriteWidth;
                bottom = spriteHeight;
            }
            else
            {
                right = spriteHeight;
                bottom = spriteWidth;
            }
            // Now find the rectangle representing the transformed area of this sprite
            startX = partX;
            startY = partY;
            right = right + startX;
            bottom = bottom + startY;
            // Find the X and Y of the corners of the part's original bounds
            startXR = transformX(startX, startY, flip);
            startYR = transformY(startX, startY, flip);
            endXR = transformX(right, bottom, flip);
            endYR = transformY(right, bottom, flip);
            // Now find the top and left of the transformed area
            left = (startXR < endXR) ? startXR : endXR;
            top = (startYR < endYR) ? startYR : endYR;
            
            // Finally, draw flipped
            // If the animation itself is flipped, we have to flip additionally.
            realFlip = combineFlags(partFlip, flip);
            // realFlip comes from combineFlags, so it always indexes one of rotationOrder's eight
            // entries.
            g.drawSpriteTransformed(spriteId, x + left, y + top, 0, rotationOrder[realFlip]);
        }
        
        return 0;
    }
    
    /**
     * Gets the frame group in an animation that is supposed to be shown at this game time.
     * 
     * @param anim Which animation
     * @param time Game time
     * 
     * @return Frame group which is supposed to be shown at this stage, or -1 in case of error
     */
    private int frameAt(int anim, int time)
    {
        if ((anim < 0) || (anim >= frames.length))
        {
            return -1;
        }
        
        // Get the real frame to use for drawing
        int frame;
        // An animation with no frames or a zero frame span has length 0, and the modulo then
        // throws ArithmeticException.
        final int totalLen = getLength(anim);
        frame = time % totalLen;
        // Java's % keeps the sign of the dividend, so negative times are shifted into
        // 0..totalLen-1.
        if (frame < 0)
        {
            frame += totalLen;
        }
        // Each lookup slot covers frameSpans[anim] time units. Example: span 100 and 5 slots give
        // a length of 500; time -120 wraps to 380, which reads slot 3.
        frame = frameLookup[anim][frame / frameSpans[anim]];
        
        return frame;
    }

    /**
     * Draws an animation.
     * The position of the topleft corner of the box around the animation
     * is specified. You can use this position as a reference from wherever
     * you want. Remember that after applying transformation, the bounds of
     * the animation will be relative to this box.
     * 
     * @param g		Graphics
     * @param anim	Animation to use
     * @param time	Game time to draw
     * @param x-y	Position of the animation on the screen
     * @param flip	Flip bits
     * 
     * @return 0 if successful, negative on error
     */
    public final int draw(Canvas2 g, int anim, int time, int x, int y, int flip)
    {
        if ((anim < 0) || (anim >= frames.length))
        {
            return -1;
        }
        
        // anim was checked above, so frameAt cannot return its -1 here.
        final int frame = frameAt(anim, time);
        
        return drawFrames(g, anim, frame, x, y, flip);
    }
    
    /**
     * Returns the length of the specified animation.
     * 
     * @param anim Animation id
     * 
     * @return Length or -1 on error
     */
    public final int getLength(int anim)
    {
        if ((anim < 0) || (anim >= frames.length))
        {
            return -1;
        }
        return (frameLookup[anim].length * frameSpans[anim]);
    }
    
    /**
     * Loads animation data from a compiled data array.
     * 
     * @param data Data array
     * @param idBase The id of the lowest sprite used by the animation
     * 
     * @throws RuntimeException
     */
    private void load(byte[] data, int idBase)
    {
        int temp, i, j, k, r, c;
        String tString;
        int dataCur[] = {0, 0};
        int animationCount;
        int totalLen;
        
        try
        {
            // Check for correct header ("aedit")
            tString = readToken(data, dataCur);
            // The data is whitespace-separated text: header, three version numbers, the animation
            // count, then for each animation its name, frame span and group count, then for each
            // group its size, its part count and four numbers per part.
            if (tString.compareTo("aedit") != 0)
            {
                throw new RuntimeException("Incorrect animation data format: not an aedit resource file");
            }
            // Check version
			int verMajor, verMinor, verRevision;
			verMajor = readNumber(data, dataCur);
			verMinor = readNumber(data, dataCur);
			verRevision = readNumber(data, dataCur);
			// Only major and minor must both be 2; any revision is accepted.
			if ((verMajor != 2)
					|| (verMinor != 2))
			{
				throw new RuntimeException("Incompatible animation data version "
						+ verMajor + "." + verMinor + "." + verRevision
						+ ", expected " + 2 + "."
						+ 2 + ".X");
			}
            // Get the number of animations
            animationCount = readNumber(data, dataCur);
            // Allocate memory
            frames = new short[animationCount][][][];
            names = new String[animationCount];
            frameSpans = new short[animationCount];
            groupSizes = new short[animationCount][];
            frameLookup = new short[animationCount][];
            
            for (i = 0; i < frames.length; i++)
            {
                // Read the name of this animation
                names[i] = readToken(data, dataCur);
                // Read the frame length
                temp = readNumber(data, dataCur);
                frameSpans[i] = (short)temp;
                // Read the number of groups
                temp = readNumber(data, dataCur);
                frames[i] = new short[temp][][];
                groupSizes[i] = new short[frames[i].length];
                totalLen = 0;
                
                for (j = 0; j < frames[i].length; j++)
                {
                    // Read and set the size of the group
                    temp = readNumber(data, dataCur);
                    groupSizes[i][j] = (short)temp;
                    // totalLen is the animation's length in frames, the sum of all group sizes,
                    // and it sizes the lookup table.
                    totalLen += groupSizes[i][j];
                    // Read the number of parts
                    temp = readNumber(data, dataCur);
                    frames[i][j] = new short[temp][4];
                    
                    for (k = 0; k < frames[i][j].length; k++)
                    {
                        // Read the sprite id
                        temp = readNumber(data, dataCur);
                        // Stored sprite ids are relative; adding idBase makes them absolute, and
                        // the result is truncated to short.
                        frames[i][j][k][0] = (short)(temp + idBase);
                        // Read the X position
                        temp = readNumber(data, dataCur);
                        frames[i][j][k][1] = (short)temp;
                        // Read the Y position
                        temp = readNumber(data, dataCur);
                        frames[i][j][k][2] = (short)temp;
                        // Read the flipping
                        temp = readNumber(data, dataCur);
                        frames[i][j][k][3] = (short)temp;
                    }
                }
                
                // Now assemble the frame lookup table for this animation
                frameLookup[i] = new short[totalLen];
                r = 0;
                c = 0;
                
                // Find the first non-empty frame group for first use
                while ((r < groupSizes[i].length)
                        && (groupSizes[i][r] == 0))
                {
                    r++;
                }
                
                // One slot per frame, repeating each group index for its size and skipping empty
                // groups. Example: sizes {2, 0, 1} give the table {0, 0, 2}.
                for (k = 0; k < frameLookup[i].length; k++)
                {
                    frameLookup[i][k] = (short)r;
                    c++;
                    if (c >= groupSizes[i][r])
                    {
                        // Find next non-empty frame group
                        do
                        {
                            r++;
                        }
                        // After the last group r may pass the end, but k has then reached
                        // totalLen, so r is not read again.
                        while ((r < groupSizes[i].length)
                                && (groupSizes[i][r] == 0));
                        c = 0;
                    }
                }
            }
        }
        catch (IndexOutOfBoundsException ioobe)
        {
            // Reading past the end of the data, as with a truncated file, lands here and is
            // reported as a format error.
            throw new RuntimeException("Incorrect animation data format: Index out of bounds");
        }
        catch (NumberFormatException nfe)
        {
            throw new RuntimeException("Incorrect animation data format: Number format exception");
        }
    }
    
    /**
     * Gets a token from the data stream
     * Returns a string, skips preceding whitespace,
     * stops at the next whitespace character.
     * A token starting with a quote runs until the next quote.
     */
    private String readToken(byte[] data, int[] dataCur)
    {
        boolean special = false;
        
        // Skip whitespace
        while ((dataCur[0] < data.length) && isSpace(data, dataCur[0]))
        {
            dataCur[0]++;
        }
        
        // See if we're dealing with a special character (quote)
        if (data[dataCur[0]] == '"')
        {
            special = true;
            dataCur[0]++;
        }
        
        // Record where our token begins
        dataCur[1] = dataCur[0];
        // Skip non-whitespace
        if (special)
        {
            // Stop matching only at the next quote
            while ((dataCur[1] < data.length)
                    && (data[dataCur[1]] != '"'))
            {
                // Quoted tokens may contain whitespace; the closing quote is not part of the
                // token.
                dataCur[1]++;
            }
        }
        else
        {
            // Stop matching at any whitespace
            while ((dataCur[1] < data.length)
                    && !isSpace(data, dataCur[1]))
            {
                dataCur[1]++;
            }
        }
        
        // Knowing where the token itself is, grab it!
        final String r = new String(data, dataCur[0], dataCur[1] - dataCur[0]);
        
        // Move the cursor past the token
        dataCur[0] = dataCur[1] + 1;
        // The +1 above steps over the closing quote or over the single delimiter that ended the
        // token.
        return r;
    }
    
    /**
     * Skips preceding whitespace and returns the integer found there.
     * The number can optionally be negative, which is indicated by a preceding '-' operator.
     */
    private int readNumber(byte[] data, int[] dataCur)
            throws NumberFormatException
    {
        int r = 0;
        int len;
        int pow;
        
        // Skip whitespace
        while ((dataCur[0] < data.length) && isSpace(data, dataCur[0]))
        {
            dataCur[0]++;
        }
        
        // Record where our number is
        dataCur[1] = dataCur[0];
        // Scan over the characters of the number
        while ((dataCur[1] < data.length) && isNumberChar(data, dataCur[1]))
        {
            dataCur[1]++;
        }
        
        // Loop in reverse order and add up the digits
        pow = 1;
        // Digits are summed from last to first, so a leading '-' is met last and negates the whole
        // value. Example: "-42" gives 2, then 42, then -42.
        for (len = dataCur[1] - 1; len >= dataCur[0]; len--)
        {
            if (data[len] == '-')
            {
                // If there's a minus sign, it's always in the beginning
                r *= -1;
            }
            else
            {
                // Add this digit
                r += (data[len] - '0') * pow;
                pow *= 10;
            }
        }
        
        // Move the cursor past the number
        dataCur[0] = dataCur[1] + 1;
        // With no digit or '-' at the cursor the result is 0, and the cursor still advances one
        // byte.
        return r;
    }
    
    /**
     * Returns true if the char at this location in the compiled data is a digit
     * or a minus sign.
     */
    private static boolean isNumberChar(byte[] data, int loc)
    {
        if (((data[loc] >= '0') && (data[loc] <= '9')) || (data[loc] == '-'))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Returns true if this is a whitespace character.
     */
    private static boolean isSpace(byte[] data, int loc)
    {
        // Note that this is not Unicode compliant
        if (data[loc] <= ' ')
        {
            // Bytes are signed, so every byte of 0x80 and above is negative and also counts as
            // whitespace; non-ASCII text splits unquoted tokens.
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Flipping the part again because the animation itself flips.
     * @param part	Flip info about the part
     * @param anim	Flip info about the animation
     * @return Combined flip
     */
    private static int combineFlags(int part, int anim)
    {
    	final int mirror;
    	// Bits 1 and 2 together are a quarter-turn count; bit 4 is the mirror.
    	int rot = part & 3;
        mirror = (part ^ anim) & 4;
        
    	// Under a mirrored animation the part's turns run the other way, so they are negated
    	// before the animation's turns are added. Example: part 1 with animation 4 gives rot -1,
    	// masked to 3, plus mirror 4, so 7.
    	if ((anim & 4) != 0)
    	{
    		rot = -rot;
    	}
    	rot += anim & 3;
    	
    	// Masking keeps the turn count in 0..3 even after negation, so the result is always 0..7.
    	return mirror | (rot & 3);
    }
    
    /**
     * Finds the X of the transformed point.
     * 
     * @param x	X of the point pre-transformation
     * @param y	Y of the point pre-transformation
     * @param flip	Flip bits
     * 
     * @return X of the point post-transformation
     */
    private static int transformX(int x, int y, int flip)
    {
        int r;
        r = x;
        
        // Reflecting along the Y axis
        if ((flip & 4) != 0)
        {
            r = -r;
        }
        
        // Reflecting along both axes
        if ((flip & 2) != 0)
        {
            r = -r;
            y = -y;
        }
        
        // Rotating
        if ((flip & 1) != 0)
        {
            // The swap comes last and reads y after the earlier negations. Example: (3, 5) with
            // flip 1 gives x -5, and transformY gives 3.
            r = -y;
        }
        
        return r;
    }
    
    /**
     * Finds the Y of the transformed point.
     * 
     * @param x	X of the point pre-transformation
     * @param y	Y of the point pre-transformation
     * @param flip	Flip bits
     * 
     * @return Y of the point post-transformation
     */
    private static int transformY(int x, int y, int flip)
    {
        int r;
        r = y;
        
        // Reflecting along the Y axis
        if ((flip & 4) != 0)
        {
            x = -x;
        }
        
        // Reflecting along both axes
        if ((flip & 2) != 0)
        {
            r = -r;
            x = -x;
        }
        
        // Rotating
        if ((flip & 1) != 0)
        {
            // Must match transformX step for step, so that both describe the same transformed
            // point.
            r = x;
        }
        
        return r;
    }
    
}
