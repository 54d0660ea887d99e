<h2>Register documents named by PMID (e.g. 12345678.pdf)</h2>
<form action="pubmedAdvancedRegister.do" method="post" enctype="multipart/form-data">
User <input name="user"><br>
<% for (int i = 0; i < 3; i++) { %><input type="file" name="document_file[<%= i %>]"><br><% } %>
<input type="submit" name="action" value="登録"></form><p><a href="menu.jsp">Menu</a></p>
