package hal8999.m80.machine;

/**
 * The control port of MP-85 and MP-85mkII: the mode port with its status read back, under the
 * name Mp80Machine can use beside the ports package's ModeControlPort.
 */
public final class Mp85ControlPort extends ModeControlPort
{
}
