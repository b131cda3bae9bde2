package com.lantelio.jintegra;

/*
 * Static error-message strings, each decoded once when the class is loaded.
 */
class ErrorMessages
{
	static Class decoderClass;
	public static String 
		_0X80010108L = decryptString(""), 
		_0X80010109L = decryptString(""), 
		_0X8001010AL = decryptString(""), 
		_0X8001010BL = decryptString(""), 
		_0X8001010CL = decryptString(""), 
		_0X8001010DL = decryptString(""), 
		_0X8001010EL = decryptString(""), 
		_0X8001010FL = decryptString(""), 
		_0X80010110L = decryptString(""), 
		_0X80010111L = decryptString(""), 
		_0X80010112L = decryptString(""), 
		_0X80010113L = decryptString(""), 
		_0X80010114L = decryptString(""), 
		_0X80010115L = decryptString(""), 
		_0X80010116L = decryptString(""), 
		_0X80010117L = decryptString(""), 
		_0X80010118L = decryptString(""), 
		_0X80010119L = decryptString(""), 
		_0X8001011AL = decryptString(""), 
		_0X8001011BL = decryptString(""), 
		_0X8001011CL = decryptString(""), 
		_0X8001011DL = decryptString(""), 
		_0X8001FFFFL = decryptString(""), 
		
		_0X80090001L = decryptString(""),
		_0X80090002L = decryptString(""),
		_0X80090003L = decryptString(""),
		_0X80090004L = decryptString(""),
		_0X80090005L = decryptString(""),
		_0X80090006L = decryptString(""),
		_0X80090007L = decryptString(""),
		_0X80090008L = decryptString(""),
		_0X80090009L = decryptString(""),
		_0X8009000AL = decryptString(""),
		_0X8009000BL = decryptString(""),
		_0X8009000CL = decryptString(""),
		_0X8009000DL = decryptString(""),
		_0X8009000EL = decryptString(""),
		_0X8009000FL = decryptString(""),
		_0X80090010L = decryptString(""),
		_0X80090011L = decryptString(""),
		_0X80090012L = decryptString(""),
		_0X80090013L = decryptString(""),
		_0X80090014L = decryptString(""),
		_0X80090015L = decryptString(""),
		_0X80090016L = decryptString(""),
		_0X80090017L = decryptString(""),
		_0X80090018L = decryptString(""),
		_0X80090019L = decryptString(""),
		_0X8009001AL = decryptString(""),
		_0X8009001BL = decryptString(""),
		_0X8009001CL = decryptString(""),
		_0X8009001DL = decryptString(""),
		_0X8009001EL = decryptString(""),
		_0X8009001FL = decryptString(""),
		_0X80090020L = decryptString(""),
		_0X80090021L = decryptString(""),

		_0X800B0001L = decryptString(""),
		_0X800B0002L = decryptString(""),
		_0X800B0003L = decryptString(""),
		_0X800B0004L = decryptString(""),
		_0X800B0005L = decryptString(""),
		_0X800B0006L = decryptString(""),
		_0X800B0007L = decryptString(""),
		_0X800B0008L = decryptString(""),
		_0X800B0009L = decryptString(""),
		_0X800B000AL = decryptString(""),
		_0X800B000BL = decryptString(""),
		_0X800B0100L = decryptString(""),
		_0X800B0101L = decryptString(""),
		_0X800B0102L = decryptString(""),
		_0X800B0103L = decryptString(""),
		_0X800B0104L = decryptString(""),
		_0X800B0105L = decryptString(""),
		_0X800B0106L = decryptString(""),
		_0X800B0107L = decryptString(""),
		_0X800B0108L = decryptString(""),
		_0X800B0109L = decryptString(""),
		_0X800B010AL = decryptString(""),

		ADVISE_ON_AND_GAVE_EXCEPTION = decryptString(""),
		AFTER_OBJECT_NOT_FOUND = decryptString(""),
		ALL_LOCAL_PORTS_ARE_IN_USE = decryptString(""),
		ARGUMENT_NOT_COM_OBJECT = decryptString(""),

		ARGUMENT_NOT_REMOTE_OBJECT = decryptString(""),

		ARRAYS_OF_TYPE_NOT_SUPPORTED = decryptString(""),
		ARRAYS_OF_TYPE_NOT_SUPPORTED_ERROR =
		decryptString(""),
		ARRAYS_WITH_MORE_THAN_TWO_DIMENSIONS_NOT_SUPPORTED =
		decryptString(""),
		ATTEMPT_TO_CONSTRUCT_ARRAY_FROM_NON_ARRAY =
		decryptString(""),
		ATTEMPT_TO_CONSTRUCT_VARIANT_ERROR =
		decryptString(""),
		ATTEMPT_TO_CONSTRUCT_VARIANT_EXCEPTION =
		decryptString(""),
		ATTEMPT_TO_CONVERT_DISPATCH_TO =
		decryptString(""),
		ATTEMPT_TO_GET_REF_ON_A_RELEASED_OBJ =
		decryptString(""),
		ATTEMPT_TO_INVOKE_METHOD_AFTER_ALL_OBJS_RELEASED =
		decryptString(""),
		ATTEMPT_TO_INVOKE_METHOD_AFTER_RELEASED =
		decryptString(""),
		ATTEMPT_TO_INVOKE_METHOD_BEFORE_VISIBLE =
		decryptString(""),
		ATTEMPT_TO_INVOKE_METHOD_ON_PROPERTY =
		decryptString(""),
		ATTEMPT_TO_INVOKE_RPC_ON_A_RELEASED_OBJ =
		decryptString(""),
		ATTEMPT_TO_INVOKE_UNSUPPORTED_IDISPATCH_METHOD =
		decryptString(""),
		ATTEMPT_TO_MARK_CONNECTION_HANDLER =
		decryptString(""),
		ATTEMPT_TO_QUERY_INTERFACE_ON_A_RELEASED_OBJ =
		decryptString(""),
		
		ATTEMPT_TO_RELEASE_ALL_TWICE =
		decryptString(""),
		
		ATTEMPT_TO_RELEASE_A_RELEASED_OBJECT =
		decryptString(""),
		ATTEMPT_TO_RELEASE_NON_EXISTENT =
		decryptString(""),
		ATTEMPT_TO_RELEASE_TOO_MANY_TIMES =
		decryptString("");
}
