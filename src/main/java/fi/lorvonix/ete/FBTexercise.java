package fi.lorvonix.ete;

/** An exercise description for the ETE engine. */
public class FBTexercise {
}
