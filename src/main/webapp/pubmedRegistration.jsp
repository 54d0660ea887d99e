<h2>PubMed registration</h2>
<form action="pubmedRegistration.do" method="post" enctype="multipart/form-data"><input type="hidden" name="code" value="confirm">
<% for (String f : "pmid title author journal year volume issue firstPage lastPage date article comment user".split(" ")) { %><%= f %> <input name="<%= f %>"><br><% } %>
Picture <input type="file" name="picture_file"> comment <input name="pic_comment"><br>
Document <input type="file" name="document_file"> comment <input name="doc_comment"><br>
<input type="submit" name="action" value="登録"> <input type="submit" name="action" value="autoRegist">
<p>Import <input type="file" name="file"> <select name="fileType"><option value="1">Excel (.xls)</option>
<option value="2">PMID list (.txt) or PubMed XML (.xml)</option></select> <input type="submit" name="action" value="インポート">
<input type="submit" name="action" value="ダウンロード"></p>
<input type="submit" name="action" value="advanced"> <input type="submit" name="action" value="customize">
</form><p><a href="menu.jsp">Menu</a></p>
