package com.lanteza.wms.stream.record;

public class RecordReceiver$ParseException extends RuntimeException
{
}
