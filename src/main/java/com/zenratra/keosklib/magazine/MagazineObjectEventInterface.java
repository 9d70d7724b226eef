package com.zenratra.keosklib.magazine;

import com.zenratra.keosklib.viewer.elements.MagazineElement;
import com.zenratra.keosklib.viewer.elements.MagazineElementPDF;

/**
 * An interface to provide callback functionality for a {@link MagazineElement}
 * when it has been loaded, rendered or animated.<br>
 *
 *
 *
 */
public interface MagazineObjectEventInterface {
    
    
    /**
     * Event for a {@link MagazineElementPDF} to signal,
     * that it has been rendered.
     */
    void objectRendered(MagazineElementPDF magazineElementPDF);
    
    /**
     * Event for a {@link MagazineElement} to signal,
     * that it has been loaded.
     */
    void objectLoaded(MagazineElement magazineElement);
    
    /**
     * Event for a {@link MagazineElement} to signal,
     * that the object has been animated.
     */
    void objectAnimated(MagazineElement magazineElement);
}
