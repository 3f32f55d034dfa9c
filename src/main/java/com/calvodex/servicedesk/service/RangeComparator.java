/*
 * Orders Long values and ranges (objects with getMin and getMax) so that only clearly separated
 * operands compare unequal, while overlapping, containing or equal operands compare as 0. Each
 * pairing is reduced to a score, and compare maps -16 to -1, 16 to 1 and any other score to 0.
 */
package com.calvodex.servicedesk.service;

import java.util.Comparator;

public class RangeComparator implements Comparator {
    
    private int inRange( Long a, Range b ){
        if( b.getMin() > a  )
            return -16;
        if( b.getMax() < a )
            return 16;
        return 0;
    }
    
    /**
     * Sums four endpoint comparisons of -4, 1 or 4 each; the total reaches -16 only when both ends
     * of a lie below both ends of b, and 16 only when both lie above.
     */
    private int score( Range a, Range b ){
        int score = 0;
        score += score( a.getMin(), b.getMin() );
        score += score( a.getMin(), b.getMax() );
        score += score( a.getMax(), b.getMin() );
        score += score( a.getMax(), b.getMax() );
        return score;
    }
    
    private int score( Long a, Range b ){
        return inRange( a, b );
    }
    
    private int score( Long i, Long j ){
        return (i < j) ? -4 : ( i.equals( j ) ) ? 1 : 4;
    }
    
    private boolean isLong( Object ob ){
        return ob instanceof Long;
    }
    
    @Override
    public int compare(Object a, Object b) {
        int score = 0, sum = 0;
        if (this.isLong(a)) sum = 1;
        if (this.isLong(b)) sum += 2;
        switch( sum ){
            case 0:
                score = this.score( ( Range ) a, ( Range ) b );
                break;
            case 1:
                score = this.score( ( Long ) a, ( Range ) b );
                break;
            case 2:
                // The sign is reversed because the Long is the second operand.
                score = -this.score( ( Long ) b, ( Range ) a );
                break;
            case 3:
                score = 4 * this.score( ( Long ) a, ( Long ) b );
        }
        // For two Longs the pair score is multiplied by 4, so 3 vs 7 gives -16 and then -1, while
        // 5 vs 5 gives 4 and then 0.
        return (score == -16) ? -1 : (score == 16) ? 1 : 0;
    }
}
