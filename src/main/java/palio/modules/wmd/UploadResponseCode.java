package palio.modules.wmd;

/**
 * Upload failure codes. Ids run from -1 to -7, and each code has its own id.
 */
public enum UploadResponseCode {
    /**
     * Wyj¹tek podczas zapisu przes³anych danych.
     */
    UPLOAD_FAILED(-1L),
    /**
     * B³¹d w parametrach podstawowych.
     */
    BASE_PARAMS(-2L),

    /**
     *Instancja zosta³a wy³¹czona 
     */
    INSTANCE_DISABLED(-3L),
    /**
     * Wygas³a sesja u¿ytkownika, brak dostêpu
     */
    SESSION_EXPIRED(-4L),
    /**
     * B³¹d sumy kontrolnej.
     */
    CHECKSUM(-5L),
    /**
     * Nieznany b³¹d podczas uploadu.
     */
    ANOTHER_ERROR(-6L),
    /**
     * B³¹d w parametrach plików
     */
    FILE_PARAMS(-7L) 
    ;

    public final Long id;

    private UploadResponseCode(Long id) {
	this.id = id;
    }

}
