package pellavel.pdf;

/**
 * Has no members.
 */
public class Version {
}
