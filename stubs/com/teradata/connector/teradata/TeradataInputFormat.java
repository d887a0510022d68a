/*
 * Stand-in for the Teradata connector library's input format of Teradata sources: the connector
 * input format, reading through the teradata-* input plugin in the job's Configuration.
 */
package com.teradata.connector.teradata;

import com.teradata.connector.common.ConnectorInputFormat;

public class TeradataInputFormat extends ConnectorInputFormat {
}
