package hal8999.m80.machine;

/**
 * The control port of MITEC-85A: the pulse logic with its default half period.
 */
public final class Mitec85aControlPort extends PulseState
{
}
