package ru.pelrevel.full.hfpager;

public class TGpsPosition {
	  public long Utime;  // Время UTC в секундах
	    public int Id; // Номер станции
	    public double Lat; // Широта, от -90 до 90
	    public double Lon; // Долгота, от -180.0 до 180.0
	    public double Accuracy; // Точность, 0...255

	    public TGpsPosition() {
	        Utime = 0;
	        Id = 0;
	        Lat = 0.0;
	        Lon = 0.0;
	        // 255 is the largest accuracy the record can carry.
	        Accuracy = 255.0;
	    }
}
